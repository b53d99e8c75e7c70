/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it action intents and reading its state.
 * Playback events come back as local broadcasts to AudioServiceReceiver, and playlist results from
 * the playlist manager service come to PlaylistManagerReceiver. onStart binds the player and
 * registers the receivers; onStop saves an expandable playlist, unbinds and unregisters them. A
 * playlist is either built at once from resource arrays or loaded or expanded asynchronously
 * through Audio102629_PlaylistManager. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both the local playlist and the service's playlist. A per-track context menu offers
 * track info (fetched by async tasks behind managed dialogs), sharing, ringtone setting through a
 * permission chain, and cache download actions.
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
 * Handles clicks on its own player buttons and also serves as the adapter's row-click and
 * context-menu listener; refreshPlaylistAdapter passes this activity to the adapter for both
 * roles.
 */
public class Audio102629 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// State
	private boolean playlistExpandable;
	/**
	 * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
	 * this is true and removes it otherwise. Saved and restored with the instance state.
	 */
	private boolean refreshNeeded;
	private boolean refreshInProgress;			// true to show refresh progress once the menu item exists
	private boolean retainingInstance;			// true if retaining non-configuration instance

	/**
	 * -1 means not resolved yet; onCreate resolves it once from the theme, and the share actions
	 * use it to look up the app name.
	 */
	int themeResId = -1;
	/**
	 * Last swatch color from onToolbarSwatchReady, applied as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	// Streaming media player service
	private AudioService audioService;
	private boolean serviceBound = false;  // true if audioService is connected.
	private boolean serviceBinding = false; // true when binding to service is pending.
	/**
	 * Process-local broadcast manager; every receiver here is registered and unregistered through
	 * it, so only broadcasts sent through LocalBroadcastManager reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver; // To receive player events
	/**
	 * Set only by cacheConnection. When null, the download and delete actions fall back to
	 * starting AudioCacheService with an intent, and cacheFileExists reports false.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest cacheItemHolder;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;		// Running task to sync file cache with service track index

	/**
	 * Switches for the context menu; an option is both added in onCreateItemContextMenu and acted
	 * on in onContextItemSelected only while its flag is set.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;		// If true, show the Share option in the options menu.

	// Controls
	protected RecyclerView recyclerView;
	/**
	 * Used by saveListPosition and restoreListPosition to remember the first fully visible row
	 * between sessions.
	 */
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;		// current play time
	/**
	 * Cleared in onStop and looked up again by updateSeekBarAndInfo; while it is null,
	 * progressUpdater stops rescheduling itself.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Non-null only while the built options menu contains the refresh item; showRefreshAction and
	 * hideRefreshAction expand or collapse its action view through it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The list shown by the adapter. It can be replaced by the service's own instance on connect
	 * or by the list delivered by the playlist manager.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. Saved across recreation and compared with the no-track
	 * string to decide whether a new now-playing text may overwrite the title.
	 */
	private String statusText;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Track/Position Info dialog
	private View trackInfoView;
	/**
	 * True while the track info dialog is up; set by showTrackInfoDialog, cleared by the dialog's
	 * OK and cancel handlers, and saved so a recreated activity refills the restored dialog.
	 */
	boolean trackInfoShowing;
	/**
	 * Scroll offset of the dialog's scroll view, read in onSaveInstanceState and reapplied by
	 * onPrepareDialog after recreation; 0 for a freshly shown dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog, written by fillTrackInfo and saved in the bundle so a
	 * recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the fetch, and cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Address of the last stream whose fetch reported an error; hasHtmlChanged skips fetching that
	 * same address again. The volatile modifier makes writes visible to other threads.
	 */
	volatile String lastBadHtml;

	// User permissions
	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest, remembers which ringtone type and which track to set
	 * while the permission dialog or the system settings screen is open; -1 in both means nothing
	 * is pending.
	 */
	private int pendingTrackPosition = -1;

	// App Launch
	private static boolean firstLaunch = true;

	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread; used to show and remove dialogs after async callbacks.
	 */
	private final Handler mainHandler = new Handler();

	// Toast & colors
	private Toast toast = null;
	/**
	 * Color for active controls: play, pause, previous, next, title, time texts and the shuffle
	 * and repeat indicators when on. Replaced by applyToolbarColors.
	 */
	private int shuffleActiveColor = 0xDFFFFFFF;
	/**
	 * Color for the shuffle and repeat indicators when off; applyToolbarColors derives it from
	 * shuffleActiveColor through the toolbar theme.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	/*
 * Called when activity is started for the first time.
 * Sets up button and other event listeners and initializes the activity
 * based on the activity launch source and data
 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs the base setup before any view lookup below.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102629_activity_title);

		// Display sound controls
		ViewStub soundControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls come from a stub; when the layout has no stub this whole block is
		// skipped and the controls are looked up wherever the layout puts them.
		if (soundControlsStub != null)
		{
			soundControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id declared in its own layout instead of
			// taking the stub's id.
			soundControlsStub.setInflatedId(View.NO_ID);
			View inflated = soundControlsStub.inflate();
			if (inflated == null) soundControlsStub.setVisibility(View.GONE); // Hide the stub
		}

		// Layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that its own size does not depend on the adapter's contents, so
		// item changes do not force a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Play/Pause buttons
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// Each button is looked up only if not cached yet; updatePlayPauseButtons uses and fills
		// the same two fields.
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		// Rewind/Fast Forward buttons
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		// Repeat and shuffle buttons
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// themeResId is only read from the theme once. A value already set is kept.
		if (themeResId == -1) themeResId = ThemeResolver.resolve(this);

		// True when the activity is being recreated with a track info dialog showing or a metadata
		// fetch still pending; it changes the maximum age passed to loadPlaylist below.
		boolean movingTrackInfoDialog = false;

		// Restore state
		if (savedInstanceState != null)
		{
			// These keys must match the ones written in onSaveInstanceState, including the odd
			// "LastBad7Html" key.
			boolean restoredTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoredTrackInfoDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch alone is enough to count as a dialog being carried over, even if the
			// info dialog itself was not showing.
			if (pendingItem != null || restoredTrackInfoDialog) movingTrackInfoDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Goes through setTrackTitle, which also stores the text back in statusText and writes
			// it to the title view if that view exists yet.
			if (statusText != null) setTrackTitle(statusText);

			// Restores whether refresh progress was showing; onCreateOptionsMenu replays it once
			// the refresh item exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get parent activity parameters
		Intent intent = getIntent();
		if (intent != null)
		{
			// When set to a track index, the player will start automatically playing
			// the indicated track when the playlist loads.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// No first-track autoplay is requested on creation; refreshPlaylistAdapter and the service
		// connection read and clear this flag.
		pendingAutoRefresh = false;

		// Load the playlist, if this has not been done
		if (!Audio102629_PlaylistManager.isLoading(this))
		{
			// An expandable playlist is obtained asynchronously: the load request goes out now,
			// and the reply reaches PlaylistManagerReceiver, which onStart registers afterwards.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102629_track_types,
					R.array.Audio102629_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The maximum age is one day (86,400,000 ms = 24 × 60 × 60 × 1000) in the normal
				// case and 0 when a track info dialog is being carried over.
				long maxAgeMillis = !trackInfoShowing && !movingTrackInfoDialog ?
						86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, without the playlist manager.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				// Same name, source, modes and owner class as the builder in expandPlaylist, so
				// both paths describe the same playlist.
				builder.name = "Audio102629/playlist_70";
				builder = builder.fromResources(this,
						R.array.Audio102629_track_files,
						R.array.Audio102629_track_titles,
						R.array.Audio102629_track_descriptions,
						R.array.Audio102629_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Use local version of shuffle and repeat modes
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already loading, for example after a configuration change. A fresh
			// start recomputes both flags, while a restored instance keeps the values read from
			// the bundle above.
			if (savedInstanceState == null) playlistExpandable = refreshNeeded =
					Playlist.isExpandable(this, R.array.Audio102629_track_types,
					R.array.Audio102629_track_files);
			// The menu may not exist yet, so showRefreshAction may only record the request in
			// refreshInProgress for onCreateOptionsMenu to replay.
			if (Audio102629_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Allow volume adjust buttons to adjust audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad is placed in the content ad layout; onDelayedAdLoad repeats the same call later.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current orientation
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Stores the rotation in lastRotation; getDefaultDisplay may return null, in which case
		// the field keeps -1. The colors are then applied with -1, which means the toolbar theme's
		// text color.
		if (display != null) lastRotation = display.getRotation();

		// Handle color scheme
		applyToolbarColors(-1);
	}

	/*
	 * Restores the state of this activity from a previously saved bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
 * Saves the state of this activity to a bundle.
 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Written only when a fetch is pending; onCreate treats its presence as a dialog to carry
		// over.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Track Info Dialog
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live view only while the dialog is up. Otherwise the
		// key is not written and onCreate's getInt default restores 0.
		if (trackInfoShowing && trackInfoView != null)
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

		// The refresh state and the expandable flags are saved so onCreate can skip recomputing
		// them while the manager is still loading.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/*
	 * Start the instance. The player is bound to the service and broadcast
	 * receivers are started.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Re-read on every start so a preference change made elsewhere takes effect when the
		// activity returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bound to music player service? If not, start and then bind to the service
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding prevents a second bindService while a connection is still pending;
			// onStop resets both flags once the service was bound.
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type extra travel with the binding intent.
			Intent startServiceIntent =
					new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for broadcasts from the music player service
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only when its field is null, and onStop
			// unregisters and nulls it, so registrations stay paired across start and stop cycles.
			IntentFilter filter =
					new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.EltaLio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver,
					filter);
		}

		// Listen for broadcasts from the setRingtone service
		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Listen for broadcasts from the playlist manager service
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.EltaLio.Audio102629.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102629.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102629.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Before the service connects, audioService is still null, so this shows the idle no-track
		// state; onServiceConnected updates the controls again.
		updateSeekBarAndInfo();
	}

	/*
	 * Stop the instance. This unbinds from the media player service and stops
	 * listening for broadcasts.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio102629_PlaylistManager.isSaving(this))
		{
			// Skipped while the manager reports a save in progress, so a second save is not
			// requested on top of it.
			savePlaylist();
		}

		// Stop cache synchronization task
		if (cacheSyncTask != null)
		{
			// Interrupts the cache sync task and drops it, so it cannot touch the adapter after
			// the activity stops.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from music player service
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Stop listening for player events
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for ringtone set events
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop listening for playlist manager events
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes setTrackTitle and updateSeekBarAndInfo look them up again,
		// and a null seekBar stops progressUpdater from rescheduling.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress and clears refreshInProgress, so the next options menu
		// does not replay it.
		hideRefreshAction();
	}

	/*
	 * Save state as needed when the app is paused.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the user's position in the list for the next time the activity is restarted.
		saveListPosition();

		// Cleared on each pause; onRetainCustomNonConfigurationInstance sets it during a
		// configuration change.
		retainingInstance = false;
	}

	/*
	 * Restart after stopped. Reloads or re-expands an expandable playlist.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart. Status EXPANDED starts a new
		// expansion, SAVED loads the saved file accepting an age up to one day, and any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio102629_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
		}
	}

	/*
	 * Resume from onPause
	*/
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running metadata fetch and drops the pending item before the activity goes
		// away.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	} // end onDestroy

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that a configuration change is retaining the instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			// Whether writing is now allowed is read again from Settings; resultCode is not used.
			if (canWriteSettings())
			{
				// pendingPermissionRequest holds the ringtone type and pendingTrackPosition holds
				// the track position, both set before the settings screen opened.
				if (pendingPermissionRequest != -1 && pendingTrackPosition != -1)
				{
					// Continues the chain with the storage permission check, using the type and
					// track recorded before the settings screen opened.
					checkStoragePermissionAndSetRingtone(pendingPermissionRequest, pendingTrackPosition);
				}
			}
			else
			{
				// Writing settings was not allowed, so the pending ringtone request is dropped.
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * Called when the user presses a button.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();

		// Start button clicked
		if (id == R.id.play)
		{
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist. Without a connected service nothing
			// happens.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.EltaLio.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}

			// Pause button clicked
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		}
			// Stop button clicked
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		}
			// Rewind button clicked
		else if (id == R.id.prev)
		{
			// Set active track (playlist) to previous track
			if (isPlayingThisPlaylist()) // This playlist loaded in player, send prev command
			{
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			}
			else // This playlist not loaded in player, change track index
			{
				if (playlist != null)
				{
					// The service holds another playlist or none, so only the local index moves
					// and the adapter redraws to show the new selection; nothing is sent to the
					// service.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		// Fast Forward button clicked
		else if (id == R.id.next)
		{
			// Set active track (playlist) to next track
			if (isPlayingThisPlaylist()) // This playlist loaded in player, send next command
			{
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			}
			else // This playlist not loaded in player, change track index
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		// Shuffle indicator clicked
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle the Shuffle mode
			Playlist.ShuffleMode mode = getShuffleMode();
			// Toggles between the two modes; any mode other than SEQUENTIAL switches shuffle off.
			// The chosen mode is saved and announced in a toast.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}
		// Repeat indicator clicked
		else if (id == R.id.indicator_repeat)
		{
			// Get repeat mode
			Playlist.RepeatMode mode = getRepeatMode();

			// Select next repeat mode
			switch (mode)
			{
				// The three repeat modes form a cycle, each tap moving to the next one, saving it
				// and showing a toast.
				case OFF: // Change to Repeat One
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK: // Change to Repeat All
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS: // Change to Off
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	} // end onClick

	//////////  Top menubar menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Control visibility of the share menu item
		if (showShareMenuItem)
		{
			// The share item is always shown as an action with the share icon while
			// showShareMenuItem is set; otherwise it is removed from the menu.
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

		// Control visibility of the refresh menu item
		if (refreshNeeded)
		{
			// Keeps a handle on the refresh item; a refresh requested before the menu existed
			// (refreshInProgress) is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshAction();
			}
		}
		// Hide refresh button
		else
		{
			// With refreshMenuItem null, showRefreshAction only records the request instead of
			// expanding a view.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * Called when an options menu selection has been made.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			// Always reports that there is no current track, whether or not a track is playing.
			case R.id.goto_current_track: // Go to current track
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before expanding, so when the expanded list arrives
				// refreshPlaylistAdapter can scroll back to it through restoreListPosition.
				saveListPosition();
				// Reexpand the playlist
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat items act only with a playlist loaded; otherwise they are passed to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else handled = false;
				break;
			}
			case R.id.share:
			{
				// The shared text is chosen in order: the service's now-playing text plus the
				// address of a remote item, then the playlist's current item, then a line naming
				// the app.
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					// Now-playing text equal to the no-track string is left out, so it does not
					// become the shared text.
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, trackTitle);

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote())
					{
						// Append the item's address
						if (listeningTo.length() > 0) listeningTo = listeningTo + " ";
						listeningTo = listeningTo + trackItem.uri;
					}
				}
				// Generate info from current track index.
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used when nothing is loaded in the player but the user has selected a track
					// in this list.
					listeningTo = formatListeningTo(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) // Audio not playing and not selected yet
				{
					listeningTo = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeResId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// handled stays false, so after switching mode the selection also reaches the
				// superclass.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: // Stop player
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
				handled = false;
		}

		if (handled) return true;

		// Send the event to the superclass
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update ShuffleMode menu
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null)
			{
				// Checks the submenu entry for the stored mode, so the menu matches changes made
				// with the indicator buttons.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		// Update RepeatMode menu
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode)
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					// Any mode other than ONE_TRACK or ALL_TRACKS is shown as off.
					default:
						menuItemId = R.id.repeat_mode_off;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private boolean pendingAutoRefresh;  			// true to start the first track once the playlist is ready
	/**
	 * Ids for the managed dialogs used with showDialog and removeDialog, and the request code for
	 * the write settings screen checked in onActivityResult.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/*
	* Creates dialogs on demand.
	*/
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		Context context;
		LayoutInflater inflater;

		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
				context = this;
				inflater = LayoutInflater.from(context);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
									// OK and cancel both clear the flag, so onSaveInstanceState
									// stops recording the dialog as open.
									trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog)
							{
									trackInfoShowing = false;
							}
						})
						.create();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				// Indeterminate spinner shown while the metadata fetch runs; onPrepareDialog
				// starts the fetch each time this dialog is shown.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Cancelling the spinner cancels the fetch and removes the managed
								// dialog, so it is neither reused with stale state nor restored
								// after recreation.
								if (metadataTask != null)
								{
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	} // end onCreateDialog

	/*
	* Prepares existing dialogs for display.
	*/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Prepare the Track Info dialog
		if (id == TRACK_INFO_DIALOG_ID)
		{
			// The fields are filled only while trackInfoShowing is set, either by
			// showTrackInfoDialog or by the restored bundle.
			if (trackInfoShowing && trackInfoView != null)
			{
				// Set title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A null or empty title falls back to the no-title string.
					String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ?
							getString(R.string.track_has_no_title) : trackInfoTitle;
					textView.setText(title);
				}
				// Set the artist text
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				// Set the album text
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				// Same show-or-hide pattern as the artist section, driven by trackInfoAlbum.
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				// Set the year text
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				// Same show-or-hide pattern, driven by trackInfoYear.
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				// Set the shoutcast text
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				// Shows the multi-line status block built by fillTrackInfo; it is empty when no
				// metadata came back, which hides this section.
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				// Set the description text
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the pending layout, when the new
						// text has a height. trackInfoScrollY is 0 for a freshly shown dialog and
						// the saved offset after recreation.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							final ScrollView scrollFinal = scrollView;
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollFinal.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			} // end if restored dialog
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_ID)
		{
			// Final copy used by the listener callbacks, which clear the pendingItem field itself.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams are queried with Downloader, other items with AssetInfoTask or
				// StreamInfoTask; every path ends in showTrackInfoDialog.
				if (item.type.isLiveStream()) // Track is stream
				{
					// Do not retry an address already known to return bad HTML
					if (hasHtmlChanged(item.uri))
					{
						// The item stays pending until a listener callback runs, so a recreation
						// in the meantime saves it and restarts the fetch.
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener(){
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								onTrackMetadataReady(info, null);
							}

							@Override
							public void onError(String uri, int code)
							{
								onTrackMetadataReady(null, uri);
							}

							// Both callbacks meet here. Null metadata means failure: the dialog
							// shows without stream info and the failing address is kept in
							// lastBadHtml so the same address is not fetched again. A success
							// clears lastBadHtml.
							public void onTrackMetadataReady(TrackMetadata metadata, String htmlAtLoad)
							{
								pendingItem = null;
								metadataTask = null;
								if (metadata == null)
								{
									// Show without Shoutcast metadata info
									showTrackInfoDialog(item, null);
									if (htmlAtLoad != null)
									{
										lastBadHtml = htmlAtLoad;
									}
								}
								else
								{
									showTrackInfoDialog(item, metadata);
									lastBadHtml = null;
								}
							}
						};
						Downloader task = new Downloader(listener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						// Show Shoutcast info not found.
						showTrackInfoDialog(item, TrackMetadata.empty());
					}
				}
				else // Track is not a live stream
				{
					// Non-stream items use the same listener shape; only the task that reads the
					// metadata differs.
					pendingItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							onTrackMetadataReady(info, null);
						}

						@Override
						public void onError(String uri, int code) {
							onTrackMetadataReady(null, uri);
						}

						public void onTrackMetadataReady(TrackMetadata metadata, String htmlAtLoad) {
							pendingItem = null;
							metadataTask = null;
							if (metadata == null)
							{
								// Show without Shoutcast metadata info
								showTrackInfoDialog(item, null);
								if (htmlAtLoad != null)
								{
									lastBadHtml = htmlAtLoad;
								}
							}
							else
							{
								showTrackInfoDialog(item, metadata);
								lastBadHtml = null;
							}
						}
					};
					// Assets are read through a file descriptor from the app's asset manager;
					// other items are read from their address by StreamInfoTask.
					if (item.isAsset())
					{
						// Keep reference to task to cancel
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;
						try
						{
							// The asset path is the item's uri, prefixed with the playlist folder
							// when one is set; for example folder "music" and uri "a.mp3" open
							// "music/a.mp3".
							String filename = item.uri;
							String subDir = (playlist != null) ? playlist.folder : null;

							if (subDir != null && !"".equals(subDir))
							{
								filename = subDir + "/" + filename;
							}
							AssetFileDescriptor afd;
							// openFd throws IOException when the asset is missing or stored
							// compressed, which leads to the catch below.
							afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							// On failure the dialog swap is posted to the main handler: the
							// spinner is removed and the info is shown without metadata.
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										showTrackInfoDialog(item, null);
									}
								});
							}
						}
					}
					else
					{
						// The task reference is kept so cancelling the spinner or destroying the
						// activity can stop it.
						StreamInfoTask task = new StreamInfoTask(listener);
						// Keep reference to task to cancel
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, so the spinner is removed; the
				// removal is posted rather than done while the dialog is still being prepared.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable(){
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	/*
	* Creates a confirmation dialog with the given message, and executes the given handlers
	* for the user's choice or cancellation.
	*/
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClick,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the button argument; back
		// presses and outside touches go to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, okClick).setNegativeButton(android.R.string.cancel, okClick)
			.setOnCancelListener(cancelListener).create().show();
	}

	////////  Contextual menu

	@Override // ContextMenuListener
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Don't allow inactive rows to produce a context menu.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The group id selects the action in onContextItemSelected and the item id carries the
			// playlist position, so every entry knows which track it belongs to.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneOption && isPhoneCapable()) // Option not available for tablet
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// 'position' equals the playlist index.
		final int position = item.getItemId();
		// An item id of -1 carries no track position, so the superclass handles it.
		if (position == -1){
			return super.onContextItemSelected(item);
		}
		Intent intent;
		switch (item.getGroupId())
		{
			case 6: // Track Info option
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
								// Set the item so the dialog can load it.
								pendingItem = audioItem;

								// Show dialog processing message
								showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			// Ringtone-style options first need permission to write system settings, which
			// canWriteSettings reports as granted below API 23. Without it the user is asked and
			// sent to the settings screen, and onActivityResult resumes the chain.
			case 1: // Set Ringtone option
				if (showRingtoneOption)
				{
					if (canWriteSettings()) checkStoragePermissionAndSetRingtone(
							SPEECH_RINGTONE_PERMISSION, position);
					else checkWriteSettingsAndSetRingtone(
							SPEECH_RINGTONE_PERMISSION, position);
				}
				break;
			case 2: // Set Notification sound option
				if (showNotificationOption)
				{
					if (canWriteSettings()) checkStoragePermissionAndSetRingtone(
							SPEECH_NOTIFICATION_PERMISSION, position);
					else checkWriteSettingsAndSetRingtone(
							SPEECH_NOTIFICATION_PERMISSION, position);
				}
				break;
			case 3: // Set Alarm sound option
				if (showAlarmOption)
				{
					if (canWriteSettings()) checkStoragePermissionAndSetRingtone(
							SPEECH_ALARM_PERMISSION, position);
					else checkWriteSettingsAndSetRingtone(
							SPEECH_ALARM_PERMISSION, position);
				}
				break;
			case 4: // Share option
				intent = null;
				if (showShareOption)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String listeningTo;
							listeningTo = formatListeningTo(audioItem);
							if (listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to,
									ThemeResolver.getAppName(this, themeResId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)	startActivity(intent);
				}
				break;

			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.type.isLiveStream()) // Not stream
						{
							// Two PendingIntents are made: one plays this position once the
							// download finishes, the other lets the player reload the saved
							// playlist file. Each gets a fresh request code, so neither matches
							// and replaces an existing PendingIntent with the same code.
							int requestId = IdGenerator.next();  // Get a new request ID.

							// PendingIntent that starts playing the track once it has downloaded
							Playlist p = playlist;
							String title = audioItem.title;

							Intent autoPlayIntent = new Intent("com.EltaLio.audio.action.PLAY",
									null, this, AudioService.class);
							autoPlayIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
							if (p != null)
							{
								autoPlayIntent.putExtra(
										"com.EltaLio.extra.PLAYLIST_ID", p.id);
							}
							autoPlayIntent.putExtra(
									"com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
									Audio102629_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								autoPlayIntent.putExtra("com.EltaLio.extra.TITLE",
										title);
							}
							// Lets the player reload the playlist when needed.
							Intent listIntent =
									Audio102629_PlaylistManager.createLoadIntent(this,
											"Audio102629_playlist.json");
							autoPlayIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), listIntent, 0));
							PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
									requestId, autoPlayIntent, 0);
							if (autoPlayPendingIntent != null)
							{
								// A bound cache service downloads directly; otherwise the same
								// address, autoplay flag and play intent are queued by starting
								// AudioCacheService with a DOWNLOAD intent.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri,
											false, true, autoPlayPendingIntent);
								}
								else
								{
									// Queue this download with the cache intent service
									Intent cacheIntent =
											new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class);
									cacheIntent.putExtra("com.EltaLio.extra.FROM_URI",
											audioItem.uri);
									cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY",
											true);
									cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
											autoPlayPendingIntent);
									startService(cacheIntent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						} // end if not stream
					}
				} // end if playlist not null
				break;
			case 12: // Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.type.isLiveStream()) // Not stream
						{
							// A plain download with no autoplay; it uses the bound service when
							// available and otherwise queues the request with an intent.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								// Queue this download with the cache intent service
								Intent cacheIntent =
										new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("com.EltaLio.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY",
										false);
								startService(cacheIntent);
							}
						} // end if not stream
					}
				} // end if playlist not null
				break;
			case 13: // Stop download
				// Cancelling needs the bound cache service; without it the selection is consumed
				// and nothing happens.
				if (this.playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // Play audio
			// Play and stream both go through playTrackAt, which handles a service that is not
			// bound yet.
			case 15: // Stream audio
				playTrackAt(position);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause playback
				// Pause and stop act only when the service holds this playlist and the position is
				// its current track; for any other row the selection is consumed without effect.
				if (audioService != null && playlist != null)
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // Stop playback
				if (this.audioService != null && this.playlist != null)
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // Discard
				// Discarding resets the cached size of the track to 0. For the track the player is
				// on, autoplay is also turned off and the player rewinds to 0. The list redraws
				// only when something was changed.
				if (this.audioService != null && playlist != null)
				{
					boolean modifiedDisplay = false;
					boolean isCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (isCurrentTrack)
					{
						// Stop the player
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);

						if (this.audioCacheService != null)
						{
							audioCacheService.setItemSize(this.playlist.getUri(position), 0);
						}
						modifiedDisplay = true;
					}
					else if (this.audioCacheService != null)
					{
						audioCacheService.setItemSize(this.playlist.getUri(position), 0);
						modifiedDisplay = true;
					}
					if (modifiedDisplay)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // Delete
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						// Without a bound cache service the deletion is queued by starting the
						// service with a DELETE intent for the item's address.
						if (audioCacheService == null)
						{
							// Service not bound. Start it.
							Intent cacheIntent =
									new Intent("com.EltaLio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.EltaLio.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
						else
						{
							// Bound to service. Delete directly using service.
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/*
	 * Play the track at the given index.
	 */
	private void playTrackAt(int trackIndex)
	{
		// The local index moves even when no service is connected, so the next play or share uses
		// this track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// Get track's associated audio item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ?
				adapter.getItem(trackIndex) : null;

		// The item is taken from the adapter, so a position the adapter cannot resolve leaves
		// playback untouched.
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the view field makes updateSeekBarAndInfo write the new now-playing text,
			// because it rewrites the title whenever that field is null.
			trackTitleView = null;
			// The play intent is already sent; when not bound, the same intent is used to bind,
			// and onServiceConnected refreshes the controls, so the update below is skipped.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBarAndInfo();
		}
	}

	////////  Helpers

	private void setCurrentTimeText(String text)
	{
		// The view is looked up once and cached; if the layout has no such view, the text is
		// silently not shown.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/*
	 * Sets the track title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		// Stores the text even when the view is missing, so onSaveInstanceState keeps it.
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/*
	 * Resets the seek bar and the current time.
	 */
	private void resetSeekBar()
	{
		// Looks up the seek bar if onStop cleared it, then sets progress and time to zero.
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	//////////  UI Updater

	// Updates the seek bar and current time each second while the track is playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every second only while the seek bar exists and the service
			// reports playing; a pause, a stop or onStop ends the loop.
			if (audioService == null) return; // Service has been stopped
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// The service reports -1 when it has no position; setProgress clamps that to the
				// bar's minimum and the time shows 0:00.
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
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/*
	 * Updates UI when a track is stopped or played
	 */
	private void updateSeekBarAndInfo()
	{
		// Always looks the seek bar up again, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With no service, or a service holding another playlist, the controls go to the idle
			// state: bar disabled and at zero, play shown, times at 0:00 and the no-track title.
			if (audioService == null || !isPlayingThisPlaylist())
			{
				// Clear current track info
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();

				// Remove selection indicator
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);

			// Update status bar current track info
			if (audioService.hasTrack())
			{
				// The bar's range is the track duration as the service reports it, so progress
				// values from getPosition map directly onto it.
				seekBar.setMax(audioService.getDuration());
				// Update track text only when it has not been set
				// or it is set exactly to "No Track".
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				// Starts the one-second progress loop when the service is already playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Reset seek bar to zero
				seekBar.setProgress(0);
			}

			// Prepare seekBar user scrubber
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user seek, and only when the player holds this playlist;
					// the time text follows the drag in either case.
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

			updatePlayPauseButtons(audioService.isPlaying());
		}
	} // end updateSeekBarAndInfo

	/**
	 * True when the service holds this playlist, whether or not audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}


	/*
	 * Updates the play and pause buttons. When the player is playing, pause is visible.
	 * Otherwise the play button is visible.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		// Pause is shown only when asked for and the service holds this playlist; in every other
		// case play is shown.
		boolean visiblePause = showPause && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (visiblePause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (visiblePause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/*
	 * Stops the blinking of the current time and leaves it visible.
	 */
	private void startTitleBlink()
	{
		// Stops the blink timer and leaves the time visible; both the timer and the view must
		// exist.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Starts blinking the current time.
	 */
	private void blinkCurrentTime()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	/*
	 * Colors the player controls. When color is -1, the text color of the toolbar
	 * theme is used. Shuffle and repeat indicators get the inactive color.
	 */
	private void applyToolbarColors(int color)
	{
		// -1 means use the toolbar theme's text color; when the theme attribute is missing, the
		// current shuffleActiveColor is kept.
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				shuffleActiveColor = color;
			}
		}
		else
		{
			shuffleActiveColor = color;
		}

		// The inactive color starts equal to the active one and becomes the theme's secondary
		// color when the toolbar theme exists.
		inactiveColor = shuffleActiveColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId),
					shuffleActiveColor);

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) view.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) view.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(shuffleActiveColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(shuffleActiveColor);

		view = (ImageView)findViewById(R.id.prev);
		if (view != null) view.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null) view.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and Repeat buttons
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(shuffleActiveColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 leaves the control background untouched; the text color is applied in
		// either case, and -1 there again means the theme color.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/*
	 * Returns the analytics event name for this activity type.
	 */
	private static String getEventPrefix()
	{
		// Lower-cases the fixed type name and appends the suffix, giving "audio_event".
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}

	/*
 * Returns the activity's title text for analytics.
 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Audio102629_activity_title);
	}

	/*
	 * Returns the activity's type for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override  // ItemClickListener
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;
		playTrackAt(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	//////////  AsyncTask's

	/**
	 * An AsyncTask that synchronizes the cache states with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Every piece of state is read through this reference to the activity rather than through
		 * the enclosing instance.
		 */
		Audio102629 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] param)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean modelChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Both flags come from the same connectivity check; a cache file counts as present
				// only while connected.
				boolean connected = NetworkState.isConnected();
				boolean canDownload = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					// playerItem is the service's current item only when the service holds this
					// playlist; otherwise the empty item is used for the matches check.
					boolean audioIsRunning = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playerItem = audioIsRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on every pass, so onStop's cancel ends it early.
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						boolean currentItem = item.matches(playerItem);
						if (activity.audioCacheService.hasItem(uri))  // Cache item exists, sync with status
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// An item flagged as downloaded has its flag cleared when its file is
							// missing or the device is offline.
							if (cacheItem.downloaded) // Supposedly downloaded
							{
								if (!(connected && activity.cacheFileExists(cacheItem.fileName)))
								{
									// Downloaded flag is set, but no cache file exists.
									activity.audioCacheService.setItemDownloaded(uri, false);
									modelChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED state without the flag is reconciled: the flag is
								// set when the file exists, otherwise the state falls back to
								// NONE.
								if (connected && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.NONE);
								}
								modelChanged = true;
							}
							// Start queued downloads when downloading is allowed
							CacheItem.CacheState status = cacheItem.state;
							// Queued items that are downloadable and not live streams start
							// downloading while the network is connected.
							if (canDownload && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.downloadFile(item.uri);
							}
							// Fix incorrect status of Playing or Streaming when the track
							// is not the currently playing item.
							else if ((status == CacheItem.CacheState.PLAYING ||
								status == CacheItem.CacheState.STREAMING) &&
								(!audioIsRunning || !currentItem))
							{
								// A PLAYING or STREAMING state left on a track the player is not
								// on becomes STOPPED.
								activity.audioCacheService.setItemStatus(uri,
									CacheItem.CacheState.STOPPED);
								modelChanged = true;
							}
						}

						// Sync current track state
						if (audioIsRunning && currentItem)
						{
							// The player's current track gets STREAMING, PLAYING or PAUSED from
							// the live service; a stopped player leaves the cache state as it is.
							CacheItem.CacheState playerStatus;
							if (activity.audioService.isPlaying())
							{
								playerStatus = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused()) continue;
								playerStatus = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, playerStatus);
							modelChanged = true;
						}
					} // end for each audio item in the playlist
				} // end if service is bound
				else
				{
					// Without a player only the downloaded flag and file existence are reconciled;
					// the playback states are left alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri))  // Cache item exists, sync with status
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) // Supposedly downloaded
							{
								// A downloaded item whose file exists while connected is
								// consistent and needs no change.
								if (connected && activity.cacheFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemDownloaded(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (connected && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setItemDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.NONE);
								}
							}
							// Reached only for a cache item that was corrected; the result tells
							// onPostExecute to redraw the list.
							modelChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return modelChanged;  // If cache state has changed, UI controls will be updated
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread, so the adapter can be notified here, and only when the task
			// was not cancelled.
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	} // end CacheSyncTask class

	//////////  Broadcast receivers

	/**
	 * Receives state and progress broadcasts from the media player service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcastAction = intent.getAction();

			// Ignore broadcasts while the service plays a different playlist.
			if (!isPlayingThisPlaylist()) return;

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(broadcastAction))
			{
				// valueOf throws IllegalArgumentException for a name not in PlayerState and
				// NullPointerException when the extra is missing.
				String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName))
				{
					// Preparing shows pause straight away, resets the position and shows the
					// service's now-playing text.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// The title is blanked unless it already shows the no-track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startTitleBlink();
						// Clear the track info if not already cleared
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						break;
					// Playing refreshes the whole display and restarts the progress loop through
					// updateSeekBarAndInfo.
					case Playing:
						updateSeekBarAndInfo();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					// Paused shows play and makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);
						blinkCurrentTime();
						break;
					default:
						break;
				}

				// Force UI update of the list indicators
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the list so the row indicators follow the player.
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(broadcastAction))
			{
				// Update player position
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
			{
				String title = intent.getStringExtra(
					"com.EltaLio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no-track. Non-empty text is replaced by an empty title while
				// the player is stopped, unless the current title already shows no-track.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					// Clear the title while the player is stopped
					if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(broadcastAction))
			{
				// Handled by the STATE_CHANGED broadcast.
			}
			else if ("com.EltaLio.broadcast.ERROR".equals(broadcastAction))
			{
				// Show error message on player display
				String message = intent.getStringExtra(
					"com.EltaLio.extra.ERROR_MESSAGE");
				// Errors are shown in place of the track title; a broadcast without a message
				// leaves the title unchanged.
				if (message != null) setTrackTitle(message);
			}
		}
	} // end AudioServiceReceiver class

	/**
	 * Listens to cache service events
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	} // end AudioCacheServiceReceiver

	/**
	 * Listens to ringtone setter service events
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcastAction = intent.getAction();
			if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(broadcastAction))
			{
			}
			else if ("com.EltaLio.SetRingtoneService.ERROR".equals(broadcastAction))
			{
			}
		}
	} // end SetRingtoneReceiver

	/**
	 * Listens to playlist manager service events
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.EltaLio.Audio102629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check if the service is using this playlist
				boolean listeningToThisList = true;
				// listeningToThisList is false when there is no service or when the service holds
				// a different non-null playlist; a service with no playlist counts as listening
				// and is given this list below.
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
					listeningToThisList = false;

				// The modes are read before the list is replaced, so the loaded list carries the
				// current shuffle and repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio102629_PlaylistManager.getLoadedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The loaded list is handed to the service, shown, reflected in the indicators
					// and saved back straight away.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();

					// listeningToThisList can only be true with a non-null audioService, so no
					// further check is needed here.
					if (listeningToThisList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBarAndInfo();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused)
					{
						blinkCurrentTime();
					}
				}
			}
			else if ("com.EltaLio.Audio102629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, the list is expanded from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.EltaLio.Audio102629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check if the service is using this playlist
				boolean listeningToThisList = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
					listeningToThisList = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio102629_PlaylistManager.getLoadedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (listeningToThisList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Ends the refresh progress whether or not a playlist came back; unlike the loaded
				// case, nothing is saved here.
				hideRefreshAction();
			}
			else if ("com.EltaLio.Audio102629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.EltaLio.Audio102629.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr =
						intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws IllegalArgumentException for a status name not in
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						// Only a failed expansion ends the refresh progress; other error statuses
						// are ignored here.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	} // end PlaylistManagerReceiver

	/*
	 * Hands the given playlist to the service, keeping the service's current track
	 * when the service plays an equal playlist.
	 */
	private void syncServicePlaylist(Playlist pl)
	{
		if (audioService != null && pl != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list differs from the new one but is the same playlist, the
				// new list's current index is moved to the service's track: first the service
				// list's own index if it still points at the playing item, then that item's
				// position in the new list, then a match by address.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(pl)) return;

					// Find the index of the item the service is playing
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos),
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							pos = pl.indexOf(item);
							if (pos == -1)
							{
								pos = pl.indexOfUri(item.uri);
							}
						}
						else
						{
							pos = -1;
						}
					}
					// A position of -1 or out of range leaves the new list's index unchanged.
					if (pl.isValidIndex(pos))
					{
						pl.setCurrentIndex(pos);
					}
				}
				// The new list takes the service's player state, which saveListPosition later
				// stores.
				pl.playerState = audioService.getState();
			}
			// Reached unless the service holds a different playlist; the service then takes the
			// new list and restarts from position 0.
			audioService.setPlaylist(pl);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

//////////////////////////////////////////////////////

	/*
	 * Gets the saved repeat mode, or that of the playlist in memory, of the
	 * service, or OFF, in that order.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Preferences win over the playlist and the service; the later fallbacks apply only when
		// loadRepeatMode returns null.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode != null) return repeatMode;

		if (playlist != null) return playlist.repeatMode;
		if (audioService != null) return audioService.getRepeatMode();
		return Playlist.RepeatMode.OFF;
	}

	/*
	 * Sets the repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode goes to the service, the local playlist, the indicator and the preferences;
		// commit writes synchronously, so a read right after sees the new value.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Save repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Only non-empty messages show a toast; the options menu passes null, so its changes are
		// silent.
		if (message != null && message.length() > 0) showToast(message);
	}

	/*
	 * Loads the repeat mode from the saved preferences or null if none.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		// With OFF as the default, a non-null preferences object always yields a mode, so null
		// comes back only when prefs is null. A stored name not in RepeatMode makes valueOf throw.
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.
				getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;
	}

	/*
	 * Updates the repeat mode indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			// OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the
			// active color, and ALL_TRACKS the plain icon in the active color.
			switch (mode)
			{
				case OFF: // Repeat is off
					repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(shuffleActiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
					repeatView.setColorFilter(shuffleActiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/*
	 * Gets the saved shuffle mode, or that of the playlist in memory, of the
	 * service, or SEQUENTIAL (no shuffle), in that order.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same precedence as getRepeatMode: preferences, then the playlist, then the service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode != null) return shuffleMode;

		if (playlist != null) return playlist.shuffleMode;
		if (audioService != null) return audioService.getShuffleMode();
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/*
	 * Loads the shuffle mode from the saved preferences or null if none.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Shuffle is stored under "PLAYLIST_MODE", with SEQUENTIAL as default; an unknown stored
		// name makes valueOf throw.
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.
				getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/*
	 * Sets the shuffle mode of this playlist and of the service's playlist, and
	 * saves it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist p;
		// Switching to SHUFFLE reshuffles the local list on each call.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = mode;

			// The service's list is reshuffled only when there is no local list or its order
			// differs from it, so a list shared with this activity is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null ||
						!p.hasSameOrder(playlist))
					p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/*
	 * Updates the shuffle mode indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView == null) return;
		switch (mode)
		{
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps whatever drawable is set and only applies the active color.
			case SHUFFLE:
				shuffleView.setColorFilter(shuffleActiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	////////  Utils

	/*
 * Displays a toast containing the given message as display text.
 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is created and reused, so rapid changes replace the shown text rather than
			// queueing several toasts.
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
	private SharedPreferences getPrefs()
	{
		// Named preferences file holding the repeat and shuffle keys; the list position is kept
		// separately through getPreferences.
		return getSharedPreferences(
				"com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/*
	 * Formats the "listening to" text describing the given audio item.
	 */
	private String formatListeningTo(AudioItem item)
	{
		String listeningTo = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Artist, album and year that are present are put in parentheses after the title,
				// joined by commas; for example title "Song", artist "Band", album "Live" gives
				// "Song (Band, Live)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title = title + " (";
					if (hasArtist)
					{
						title = title + artist;
						if (hasAlbum) title = title + ", " + album;
						if (hasYear) title = title + ", " + year;
					}
					else if (hasAlbum)
					{
						title = title + album;
						if (hasYear) title = title + ", " + year;
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}
				// Remote items have their address appended after a space.
				if (item.isRemote())
				{
					title = (title.length() > 0 ? title + " " : "") + item.uri;
				}
				listeningTo = title;
			}
			else
			{
				// Without a title the item's address is used; with neither, the format gets an
				// empty argument.
				String altText = item.uri;
				if (altText != null && altText.length() > 0) listeningTo = item.uri;
			}
		}
		// The result is always passed through the listening-to format string, including when the
		// item is null.
		return getString(R.string.listening_to, listeningTo);
	}

	/*
	 * Asks the playlist manager to expand the playlist from the resource arrays
	 * and shows the refresh progress.
	 */
	private void expandPlaylist()
	{
		// The extras name the four resource arrays and the file to write, and ask for a save after
		// expanding; PlaylistManagerReceiver handles the EXPANDED and ERROR replies.
		Intent intent = new Intent("com.EltaLio.Audio102629.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio102629_PlaylistManager.class);

		// Pass creation parameters to load from the resource files
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102629/playlist_70";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// Use local version of shuffle and repeat modes
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The playlist skeleton with the local modes and identity goes to the manager through its
		// static slot, not through the intent.
		Audio102629_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102629_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102629_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102629_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102629_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102629_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/*
 * Loads the playlist from a previously-saved file if it is not older than maxAgeMillis.
 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies; a NOT_LOADED reply
		// leads to expandPlaylist.
		Intent intent = new Intent("com.EltaLio.Audio102629.PlaylistManager.action.LOAD", null,
				this, Audio102629_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102629_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/*
 * Saves the current in-memory playlist
 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102629.PlaylistManager.action.SAVE", null,
				this, Audio102629_PlaylistManager.class);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102629_playlist.json");
		// The list to save is passed through the manager's static slot rather than the intent, and
		// it must be set before the service is started.
		Audio102629_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/*
	 * Shows the refresh progress, or remembers to show it once the menu item exists.
	 */
	private void showRefreshAction()
	{
		boolean pending;
		// Without the menu item the request is kept in refreshInProgress, which
		// onCreateOptionsMenu replays and onSaveInstanceState saves.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		refreshInProgress = pending;
	}

	/*
	 * Hides the refresh progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/*
 * Refreshes the display based on the playlist.
 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) return;

		// The adapter is created once with this activity as click and context-menu listener; later
		// calls only swap the playlist in.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio102629));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// Scrolls back to the row saved by saveListPosition each time the list is set.
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			// A start-up track index plays only when the player is stopped, or paused on another
			// playlist; it is then cleared so a later reload does not restart it.
			if (autoPlayTrack >= 0)
			{
				boolean listeningToThisList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !listeningToThisList))
				{
					playTrackAt(autoPlayTrack);
				}

				// Clear this to allow user to override the track on resume.
				autoPlayTrack = -1;
			}
			else if (pendingAutoRefresh)
			{
				boolean listeningToThisList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !listeningToThisList))
				{
					playTrackAt(0);
				}
			}

			// Cleared only once a service is connected; otherwise onServiceConnected still sees
			// the request.
			pendingAutoRefresh = false;
		}
	}

	/*
	 * Restores the scroll location of the playlist's list view.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// With no saved index the list starts at the top.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/*
	 * Saves the scroll location of the playlist's list view, and the player
	 * state and current track of the playlist.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Get the scroll index (first completely visible position)
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No item fully visible gives NO_POSITION, which is stored as 0.
			if (index == RecyclerView.NO_POSITION) index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// Also stores the playlist's player state and current index; nothing in
						// this class reads those two keys back.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/*
	 * Returns true if this app may write Settings.System values.
	 */
	private boolean canWriteSettings()
	{
		// Apps must be granted write-settings access from API 23 (M) on; below that the manifest
		// permission is enough.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		// For older versions, there is no permission
		return true;
	}

	/*
	 * Returns true if the device is a phone.
	 */
	private boolean isPhoneCapable()
	{
		// Defaults to true when TelephonyManager is unavailable; PHONE_TYPE_NONE marks devices
		// without a phone radio.
		boolean isPhone = true;
		final TelephonyManager tm =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/*
	 * Returns true if the cache file with the given name exists.
	 */
	private boolean cacheFileExists(String fileName)
	{
		// Needs the bound cache service to turn the name into a path; without it, or with a null
		// or empty name, reports false.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Ringtone kinds requested by the context menu; each value also serves as the permission
	 * request code, so onRequestPermissionsResult can tell which kind was granted.
	 */
	private static final int SPEECH_RINGTONE_PERMISSION = 1;
	private static final int SPEECH_NOTIFICATION_PERMISSION = 2;
	private static final int SPEECH_ALARM_PERMISSION = 3;

	@Override
	public void onRequestPermissionsResult(int requestCode,
									   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// The track comes from pendingTrackPosition, recorded before the request; an empty
			// result array means the request was cancelled.
			case SPEECH_RINGTONE_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SPEECH_NOTIFICATION_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SPEECH_ALARM_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, including denials and unrelated
		// codes.
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	/*
	 * If granted the storage permission, sets the track as ringtone or sound;
	 * otherwise asks for the permission.
	 */
	private void checkStoragePermissionAndSetRingtone(int type, final int position)
	{
		// pendingPermissionRequest holds the ringtone type, which doubles as the permission
		// request code. pendingTrackPosition holds the track position.
		pendingPermissionRequest = type;
		pendingTrackPosition = position;

		// Writing the ringtone file needs external storage write access on top of the settings
		// permission.
		final String savePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		boolean hasPermission = ContextCompat.checkSelfPermission(this, savePermission) ==
				PackageManager.PERMISSION_GRANTED;
		// Without the permission the flow stops here and resumes in onRequestPermissionsResult,
		// where the recorded type and track are used.
		if (!hasPermission)
		{
			// Prompt for the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, savePermission))
			{
				String message = getString(
						R.string.file_save_permission_request);
				DialogInterface.OnClickListener save =
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Requests with pendingPermissionRequest, which equals type, so
								// the result comes back under the same ringtone kind.
								ActivityCompat.requestPermissions(Audio102629.this,
									new String[]{savePermission},
									pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackPosition = -1;
					}
				};
				showConfirmDialog(message, save, cancel);
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{savePermission}, type);
			}
			return;
		}

		switch (type)
		{
			case SPEECH_RINGTONE_PERMISSION:
				setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case SPEECH_NOTIFICATION_PERMISSION:
				setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SPEECH_ALARM_PERMISSION:
				setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		} // end switch

		// The ringtone was set directly, so nothing remains pending.
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	/*
	 * Asks the user to allow writing system settings, which is needed to set a ringtone.
	 */
	private void checkWriteSettingsAndSetRingtone(int type, int position)
	{
		// Recorded before the dialog so onActivityResult can continue with the same type and track
		// after the settings screen.
		pendingPermissionRequest = type;
		pendingTrackPosition = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for this package's write-settings access;
							// onActivityResult continues with the pending type and track.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.EltaLio"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingTrackPosition = -1;
				}
			});
	}

	/*
	 * Only call when the WRITE_EXTERNAL_STORAGE permission has been granted.
	 */
	private void setRingtoneOrSound(int trackPosition, int ringtoneType)
	{
		// Do not set the ringtone if external storage is not mounted.
		if (!isExternalStorageMounted())
		{
			// Refuses without mounted external storage and names the sound kind in the message.
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			String errorMessage = getString(
					R.string.unable_to_set_no_external_storage, ringtoneName);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			// An invalid position gives a null item and the could-not-get-item toast.
			AudioItem audioItem = playlist.isValidIndex(trackPosition) ?
					playlist.getItem(trackPosition) : null;
			if (audioItem != null)
			{
				// Live streams cannot be set as a sound, and the message says which sound kind was
				// refused.
				if (audioItem.type.isLiveStream())
				{
					String ringtoneName = getRingtoneTypeName(ringtoneType);
					String errorMessage = getString(
							R.string.unable_to_set_live_stream, ringtoneName);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					return;
				}

				// Can only set ringtones on phones.
				if (!isPhoneCapable() &&
					ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					// Without a phone radio only the ringtone kind is refused; notification and
					// alarm sounds are still allowed.
					String errorMessage = getString(
							R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(
							this, errorMessage, Toast.LENGTH_LONG).show();
					return;
				}

				// Create the service intent
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(intent);
			}
			else
			{
				String errorMessage =
						getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String errorMessage = getString(R.string.error_no_playlist);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Returns the name of the ringtone type.
	 */
	private String getRingtoneTypeName(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				// Only the three RingtoneManager types above are accepted; every caller here
				// passes one of them.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private int lastRotation = -1;
	/**
	 * Track index to start when the playlist is ready; -1 means none. Set from the AutoPlayTrack
	 * extra and cleared once used.
	 */
	private int autoPlayTrack = -1;

	// Returns false if the given address is the one last known to return bad HTML
	private boolean hasHtmlChanged(String url)
	{
		// A null address returns false, so such items skip the fetch and show empty metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	/*
	 * Displays information about the track in a dialog.
	 */
	private void showTrackInfoDialog(final AudioItem item,
									 final TrackMetadata metadata)
	{
		// Cleared at once so a save during the posted runnable does not record the fetch as
		// pending.
		metadataTask = null;
		pendingItem = null;
		// Posting through mainHandler keeps every dialog call on the UI thread, whichever thread
		// calls this method.
		if (mainHandler != null) mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
				fillTrackInfo(item, metadata);
				// A freshly shown dialog starts scrolled to the top; only a restored dialog reuses
				// a saved offset.
				trackInfoScrollY = 0;
				trackInfoShowing = true;
				showDialog(TRACK_INFO_DIALOG_ID);
				hasHtmlChanged(item.uri);
			}
		});
	} // end showTrackInfoDialog

	/*
	 * Fills the track info dialog texts from the item and the Shoutcast metadata, if any.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastInfo;
		// The empty check compares references with the value returned by TrackMetadata.empty(), so
		// only that object counts as no metadata.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String LINE_BREAK = System.getProperty("line.separator");
			// When the stream reports a song title, it follows the item title after a blank line;
			// otherwise the item title stands alone.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					item.title + LINE_BREAK + LINE_BREAK + metadata.getSongTitle() :
					item.title;
			// The status line reads online for any non-zero status, followed by lines for current
			// and unique listeners, peak, maximum and bitrate.
			shoutcastInfo =
						getString(metadata.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
						LINE_BREAK +
						getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners) +
						LINE_BREAK +
						getString(R.string.metadata_peak_listeners,
							metadata.peakListeners) +
						LINE_BREAK +
						getString(R.string.metadata_max_listeners,
							metadata.maxListeners) +
						LINE_BREAK +
						getString(R.string.metadata_bitrate,
							metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

///////////////////////////////////////////////////////////////////////////
//           Audio Streaming Media Player
///////////////////////////////////////////////////////////////////////////

	/*
	 * Connection to the media player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			// Get the player from the binder
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			// The controls are refreshed first so they show the service's state before the
			// playlist is reconciled below.
			updateSeekBarAndInfo();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused)
			{
				blinkCurrentTime();
			}

			// Update the bound playlist
			if (playlist != null && audioService != null)
			{
				// Get playlist the service is currently using
				Playlist p = audioService.getPlaylist();

				// A non-empty service list that is the same playlist replaces the local one, so
				// both share one instance; an empty or missing service list is given the local
				// one. A different non-empty playlist in the service is left alone.
				if (p != null && p.size() != 0)
				{
					if (playlist.isSamePlaylist(p))
					{
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// Update the adapter to show the selection
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(p);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A start-up track plays only when the player is stopped, or paused on another
				// playlist; both autoplay requests are then cleared.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoRefresh = false;
				}
				else if (pendingAutoRefresh)
				{
					// The first-track request plays track 0 without checking the player's state.
					playTrackAt(0);
					pendingAutoRefresh = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			audioCacheService = (AudioCacheService)(binder.serviceReference.get());

			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio102629_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheItemHolder = null;
		}
	};

	// Blinks the current time view
	private BlinkTimer titleBlinker = new BlinkTimer(
	new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current time between visible and invisible; nothing happens
			// until currentTimeView has been looked up.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ?
						View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Visibility to apply on the next blink tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Shared by every instance of this activity because the field is static.
	 */
	private static AndromoActivity.ParentReachability parentChecker =
					new AndromoActivity.ParentReachability();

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

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().
				getStringArray(R.array.activity_000_classes);
	}
}
