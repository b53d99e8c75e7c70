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
 * Serves as the click listener for the player buttons and as the row-click and row-context-menu
 * listener of the PlaylistAdapter that refreshList creates, which is why it passes itself three
 * times to that adapter.
 */
public class Audio101569 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/** Constants **/

	// Context menu item groups.
	private static final int MENU_ID_RINGTONE = 1,
	MENU_ID_NOTIFICATION = 2,
	MENU_ID_ALARM = 3,
	MENU_ID_SHARE = 4,
	MENU_ID_TRACK_INFO = 6,
	MENU_ID_ADD_TO_CACHE_AND_PLAY = 11,
	MENU_ID_ADD_TO_CACHE = 12,
	MENU_ID_ADD_TO_QUEUE = 13,
	MENU_ID_PLAY_NOW = 14,
	MENU_ID_PLAY_NEXT = 15,
	MENU_ID_PAUSE = 16,
	MENU_ID_STOP = 17,
	MENU_ID_RESET = 18,
	MENU_ID_DELETE_CACHED_COPY = 19;

	// Dialog ids.
	private static final int DIALOG_SONG_INFO = 2,
	DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes.
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1,
	PERMISSIONS_REQUEST_SET_NOTIFICATION = 2,
	PERMISSIONS_REQUEST_SET_ALARM = 3,
	PERMISSIONS_REQUEST_SETTINGS = 50;

	/**
	 * Cache age limit for loadPlaylist: 24 × 60 × 60 × 1000 = 86,400,000 ms. onCreate passes 0
	 * instead while a track info dialog is showing or pending, and onRestart passes this value
	 * when the manager reports a saved playlist.
	 */
	private static final long PLAYLIST_MAX_AGE = 86400000L; // One day.

	/** Fields **/

	private static ParentReachability parentChecker = new ParentReachability(); // Determines when the parent is available.

	// Default values for audio resources.
	int defaultColor = -1;

	/**
	 * Hold a ringtone, notification or alarm request while the user answers a permission dialog or
	 * visits the settings screen; -1 means nothing is pending. The grant, deny, cancel and
	 * settings-result paths each reset both to -1.
	 */
	private int pendingRequestCode = -1,
	pendingTrackIndex = -1;

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers; broadcasts sent through it stay inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager; // For sending and receiving local broadcast messages.

	/**
	 * Overwritten from PodcastPreferences each time onStart runs.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * The activity's list; it can be the very instance the service holds, because
	 * onServiceConnected adopts the service's playlist when isSamePlaylist matches, and the
	 * playlist manager broadcasts replace it with the manager's current playlist.
	 */
	private Playlist playlist; // The selected playlist.

	/**
	 * Set from the binder's service reference in onServiceConnected and cleared in onDestroy;
	 * onServiceDisconnected leaves it as is and only clears serviceBound, so callers test it for
	 * null before use.
	 */
	private AudioService audioService; // A service for playing audio files.
	/**
	 * Non-null only while registered: onStart creates and registers it and onStop unregisters and
	 * clears it, which keeps a repeated onStart from registering it twice.
	 */
	private AudioServiceReceiver audioReceiver;

	private AudioCacheService audioCacheService; // A service for downloading audio files.
	/**
	 * Flipped by the callbacks of cacheConnection; audioCacheService itself is not cleared on
	 * disconnect, and the context-menu code tests that field rather than this flag.
	 */
	private boolean cacheBound; // Is the cache service bound to this activity?

	/**
	 * Background pass that reconciles cache states with the playlist; cancelled and dropped in
	 * onStop.
	 */
	private CacheSyncTask cacheTask; // For syncing the playlist with the cache.

	private CacheRequest loadTask;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Status display.
	private TextView titleView,
	currentTimeView,
	totalTimeView;

	// Status controls.
	private SeekBar seekBar;

	// Track info dialog.
	private View trackInfoView;
	/**
	 * Restored from saved state in onCreate, captured from the live scroll view in
	 * onSaveInstanceState while the dialog shows, applied by a posted scrollTo in onPrepareDialog,
	 * and reset to 0 whenever new track info is loaded.
	 */
	int
	trackInfoScrollY; // The current vertical offset of the track info scroll view.

	/**
	 * Texts for the song info dialog; onPrepareDialog hides the heading, divider and text of any
	 * section whose value is null or empty, except the title, which falls back to a placeholder
	 * string.
	 */
	String
	trackInfoTitle,
	trackInfoAlbum,
	trackInfoArtist,
	trackInfoYear,
	trackInfoShoutcast,
	trackInfoDescription;

	/**
	 * Set before showDialog(DIALOG_GETTING_TRACK_INFO) and cleared when info arrives, fails or is
	 * cancelled; onSaveInstanceState stores it, and onCreate treats a restored value as track info
	 * still pending.
	 */
	AudioItem pendingItem; // The item for which we're currently getting info.
	/**
	 * The running info task, if any; cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * Compared with a live stream's uri by isNewBadHtml; a match makes onPrepareDialog skip the
	 * download and show empty metadata. Saved and restored under the key LastBad7Html, and being
	 * volatile, each read sees the latest write from any thread.
	 */
	volatile String
	lastBadHtml;

	/**
	 * Mirror of the title text, kept even when the title view is missing; several places compare
	 * it with the no_track string to decide whether a new title may replace it, and it is saved
	 * and restored across recreation.
	 */
	String statusText; // Displays the current status of the audio service.

	// Playing status buttons.
	private ImageButton
	playButton,
	pauseButton;

	/**
	 * playlistExpandable selects the playlist manager path over building from resources and is
	 * saved across recreation; needsPlaylistRefresh, when set, makes a later refreshList or
	 * service connection start track 0; configChanging is set in
	 * onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean
	playlistExpandable, // Only expand if there is a list of files in res/arrays.xml that need to be expanded into a playlist.
	needsPlaylistRefresh,
	configChanging;

	/** Controls the RecyclerView. **/
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate; saveListPosition reads its scroll position and restoreListPosition
	 * moves it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Saved and restored across recreation; set when the song info dialog is shown and cleared by
	 * its OK button or by cancelling it.
	 */
	boolean showingTrackInfo; // True if the track info dialog is showing.

	// Toolbar buttons.
	private MenuItem refreshMenuItem; // Refresh button on toolbar.
	/**
	 * refreshSpinning remembers that the spinner was asked for before the refresh menu item
	 * existed, so onCreateOptionsMenu can start it later; needsRefresh decides whether that menu
	 * keeps the refresh item at all.
	 */
	private boolean refreshSpinning, // Toolbar spinner for the refresh button.
	needsRefresh; // True if we have a Refresh button on the Toolbar.

	/**
	 * serviceBinding stops onStart from calling bindService again while a bind is in flight, and
	 * onStop clears it together with serviceBound after unbinding. The ringtone, notification and
	 * alarm flags gate both the context menu entries and their handling in onContextItemSelected;
	 * shareAsAction decides whether the toolbar share item is kept.
	 */
	private boolean serviceBound = false,
	serviceBinding = false,
	ringtoneAllowed = false, // These Context actions are controlled by preferences.
	notificationAllowed = false,
	alarmAllowed = false,
	shareAllowed = true,
	shareAsAction = true;

	/**
	 * One toast reused by showToast, so quick repeated taps on shuffle or repeat replace the
	 * message instead of queueing several toasts.
	 */
	private Toast toast = null;

	// Colors of the player controls.
	private int accentColor = -536870913,
	tintColor = -536870913;

	/**
	 * Last swatch colour from onToolbarSwatchReady, applied as the controls' background.
	 */
	private int toolbarColor;

	/**
	 * Toggled on each blinker tick; it starts false, so the first tick hides the current time view
	 * and the next one shows it again.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the activity; task callbacks use it to swap dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra; whichever of onServiceConnected and
	 * refreshList first sees both a playlist and the service may play it and then resets it to -1,
	 * so it is used at most once.
	 */
	private int autoPlayTrack = -1; // Track to start playing once the playlist is ready.

	/** This class communicates with the AudioService. **/
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Runs once the bind completes: takes the service from the binder, redraws the controls,
		// restarts the blink if this playlist is paused, reconciles the two playlists, may start a
		// pending track, and finally syncs the shuffle and repeat indicators.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Get the audio service object from the binder.
			ServiceBinder b = (ServiceBinder)binder;
			// The reference can yield null, which is why every step below tests audioService
			// first.
			audioService = (AudioService)b.serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Display the appropriate blink state.
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getState() == AudioService.PlayerState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// An empty service is given this playlist with autoplay off. If the service already
			// holds the same playlist, the activity and its adapter switch to the service's
			// instance, so the current index and player state shown are the service's; a different
			// playlist in the service is left untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				if ((p == null) || (p.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
						if (a != null) {
							a.setPlaylist(p);
						}
					}
				}
				// A pending autoplay track starts only when the service is stopped or is paused on
				// some other playlist: paused on another list with autoPlayTrack 3 plays track 3,
				// while paused on this list only clears the request. Either way
				// needsPlaylistRefresh is cleared, so track 0 is not started as well.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistRefresh = false;
				} else if (needsPlaylistRefresh) {
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag changes; audioService keeps its last value.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/** This class communicates with the AudioCacheService. **/
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Points the cache service at audio_cache.dat and then calls mergeAndDelete with this
		// activity's own cache file name, in that order.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)b.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio101569_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Besides the flag, loadTask is dropped; audioCacheService keeps its last value.
			cacheBound = false;
			loadTask = null;
		}
	};

	/** This runnable causes the time display to blink. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		// Each tick flips the current time view between visible and invisible; with no view yet it
		// does nothing and leaves blinkVisible unchanged.
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}

			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}

	});

	/* Update the time view at regular intervals. */
	private Runnable progressUpdater = new Runnable() {

		/** Called about once a second while the track is playing. */
		@Override
		public void run() {
			// Mirrors the service position into the seek bar and time text, then reposts itself
			// after 1000 ms only while the service is playing, so the loop ends on its own once
			// playback pauses or stops. It returns quietly when the service or the seek bar is
			// gone, as after onStop clears seekBar.
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int ms = audioService.getPosition();
			if (ms != -1) {
				seekBar.setProgress(ms);
				setCurrentTimeText(TimeFormatter.format(ms));
			} else {
				// A position of -1 means the service has none; the seek bar is given -1, which the
				// progress bar clamps to its minimum, and the text shows 0:00.
				seekBar.setProgress(ms);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(Audio101569.this.progressUpdater, 1000);
			}
		}

	};

	/**
	 * Sets the track title text view.
	 * @param title - The text to set as the track title.
	 */
	private void setTrackTitle(String title) {
		// statusText is stored first so it stays current even when the title view cannot be found.
		statusText = title;
		if (titleView == null) {
			// Looked up lazily because onStop and playTrack set titleView to null to force a fresh
			// lookup.
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Sets the current time view.
	 * @param text
	 */
	private void setCurrentTimeText(String text) {
		// Caches the view after the first successful lookup; when the view is missing the call
		// changes nothing. setTotalTimeText below follows the same pattern.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the total time view.
	 * @param text
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/** Called when the user selects an audio track. **/
	@Override
	public void onItemClick(int trackIndex) {
		// A negative index returns before playTrack runs.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventSuffix();
		getActivityTitleForAnalytics();
	}

	/**
	 * True only when the service exists, a playlist exists and isSamePlaylist matches the
	 * service's playlist; it gates seeking, the pause button, blinking and all
	 * AudioServiceReceiver broadcasts.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Keeps exactly one of play and pause visible: pause shows only if showPause is true and this
	 * playlist is the one playing, so showPause true while the service plays another playlist
	 * still shows play.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause && isPlayingThisPlaylist()) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause && isPlayingThisPlaylist()) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Updates the seek bar, time views, title and buttons from the state of the audio service. */
	private void refreshPlaybackUi() {
		// The seek bar is fetched again on every call because onStop sets it to null, and without
		// it nothing here runs. With this playlist in the service, the bar, times, title and
		// buttons follow the service; otherwise everything resets to the no-track state.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if ((audioService != null) && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			// With no track loaded only the progress is zeroed; the bar's maximum and both time
			// texts keep their earlier values.
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when there is no title view yet, no text, or the
				// placeholder, so an error message or broadcast text already on screen is kept.
				if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Same -1 convention as progressUpdater: a missing position shows 0 and 0:00, and
				// the duration below is handled the same way.
				int ms = audioService.getPosition();
				if (ms != -1) {
					seekBar.setProgress(ms);
					setCurrentTimeText(TimeFormatter.format(ms));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				ms = audioService.getDuration();
				if (ms != -1) {
					setTotalTimeText(TimeFormatter.format(ms));
				} else {
					setTotalTimeText("0:00");
				}

				// Starts the once-a-second progress loop that progressUpdater keeps going while
				// playback lasts.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener is set on each refresh, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act; setProgress calls from the updater also fire this
					// callback, with fromUser false, and are ignored.
					if (fromUser) {
						// Set time.
						if (audioService != null) {
							// Seeking reaches the service only for this playlist, while the time
							// text follows the drag either way.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		// Reset branch: disabled bar, play button, 0:00 times, placeholder title and a steady time
		// view, then the rows are redrawn against the new state.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		resetBlink();
		RecyclerView.Adapter a = recyclerView.getAdapter();
		if (a != null) {
			a.notifyDataSetChanged();
		}
	}

	/** Get the audio streaming preference. */
	private PlayerType getStreamType() {
		// Reads the player type preference; onStart stores the result in streamType.
		return PodcastPreferences.getPlayerType(this);
	}

	/** Event suffix. Used for Analytics and for calling other Activities. */
	private static String getEventSuffix() {
		// Builds the suffix from a fixed name: "Audio" lowercased plus "_event" gives
		// "audio_event".
		String name = "Audio";
		String suffix = name.toLowerCase() + "_event";
		return suffix;
	}

	/** Get a name for the selected ringtone type. */
	private String getRingtoneTypeName(int type) {
		// Maps a RingtoneManager type to its display string for error toasts; any other type
		// throws IllegalArgumentException.
		int id;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(id);
	}

	/** Does the device have a phone radio? */
	private boolean hasPhone() {
		// Counts the device as having a phone when the TelephonyManager is unavailable; only an
		// explicit PHONE_TYPE_NONE counts as no phone. The result hides the ringtone menu entry
		// and blocks setting a ringtone.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	/** Is the external storage mounted at this time? */
	private static boolean isExternalStorageMounted() {
		// True only for the fully mounted state; read-only or shared storage counts as
		// unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** If the user has given permission to write to storage, set the sound. Otherwise, request permission. */
	private void setAsWithPermission(int requestCode, int trackIndex) {
		// The pending values are stored first because the rationale dialog, the permission result
		// callback and the granted path below all read or clear them.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// When the platform says a rationale is due, the request waits for OK in a
				// confirmation dialog; Cancel, back or any other button drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio101569.this,
									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			// The answer arrives later in onRequestPermissionsResult under the same request code.
			return;
		}

		// Permission has already been granted.
		switch (requestCode) {
		// With storage permission already held, the request code picks the ringtone type; an
		// unknown code does nothing, and the pending values are cleared either way.
		case PERMISSIONS_REQUEST_SET_RINGTONE:
			setRingtoneAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case PERMISSIONS_REQUEST_SET_NOTIFICATION:
			setRingtoneAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case PERMISSIONS_REQUEST_SET_ALARM:
			setRingtoneAs(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/** Ask the user to allow this app to modify the system settings. */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Stores the request, then asks for confirmation before opening the system screen where
		// the user allows this app to modify system settings; the return lands in onActivityResult
		// with PERMISSIONS_REQUEST_SETTINGS (50).
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The URI names com.EltaLio, the package this class is declared in, so the
					// settings screen opens on that package's entry.
					intent.setData(Uri.parse("package:com.EltaLio"));
					startActivityForResult(intent, PERMISSIONS_REQUEST_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		},
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument;
	 * cancelListener covers back presses and other cancels.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener).create().show();
	}

	/** Set a ringtone, notification sound, or alarm. **/
	private void setRingtoneAs(int trackIndex, int ringtoneType) {
		// Checks run in order, and each failure shows a long toast and returns: storage not
		// mounted, no playlist, invalid index or null item, a live stream, and a ringtone on a
		// device without a phone. The work itself goes to SetRingtoneService with the item, the
		// playlist folder and the type, and its outcome comes back as broadcasts to
		// SetRingtoneReceiver.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		} else {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item == null) {
				String errorMessage = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				return;
			}
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs a phone; notification and alarm sounds pass this check on
		// any device.
		if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Set a ringtone, notification, or alarm.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/** Can we set the ringtone, notification, and alarm? */
	private boolean canWriteSettings() {
		// Before API 23 (M) there is no such runtime check, so writing is taken as allowed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/** Shows a short toast, reusing the same toast each time. */
	private void showToast(String message) {
		// Null or empty messages show nothing; the toast is created once with empty text and
		// afterwards only its text changes.
		if ((message != null) && (message.length() > 0)) {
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
	 * Reads REPEAT_MODE, defaulting to OFF; the result is null only when no preferences object is
	 * returned, which is when getRepeatMode falls back to the playlist or service. valueOf throws
	 * IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		final Playlist.RepeatMode repeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
					null;
				return repeatMode;
	}

	/**
	 * Same pattern for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		final Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
					null;
				return shuffleMode;
	}

	/**
	 * The saved preference wins; only a null from it falls back to the playlist's mode, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same order of precedence as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/** Saves the current position of the scrolled list view. */
	private void saveListPosition() {
		// Stores the first fully visible row (0 when none is fully visible) plus the playlist's
		// player state and current index in this activity's private preferences, a file separate
		// from the one getPrefs opens; commit writes synchronously before returning.
		if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/** Restores the position of the list. */
	private void restoreListPosition() {
		// Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved;
		// refreshList calls it after each adapter update.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/** Sets the shuffle mode and saves it to preferences. **/
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		// Applies the mode to the activity playlist, shuffling it when switching to SHUFFLE, then
		// to the service's playlist. The service list is reshuffled only when hasSameOrder says
		// its order differs from the activity list, or when there is no activity playlist to
		// compare with.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}

		// The indicator and the PLAYLIST_MODE preference are updated even when neither playlist
		// exists, and getShuffleMode reads that preference first, so the choice holds until a
		// playlist arrives.
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", shuffleMode.name());
				e.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * One named preference file holds both REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with accentColor; SEQUENTIAL and any other value
	 * restore the shuffle icon tinted with tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/** Sets the repeat mode and saves it to preferences. **/
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		// Pushes the mode to the service and the activity playlist, redraws the indicator and
		// saves REPEAT_MODE, which getRepeatMode prefers on later reads; the toast shows only for
		// non-empty text.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK differ by icon and both end up tinted with accentColor; OFF and any
	 * other value use the plain repeat icon tinted with tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/** Loads the saved playlist using a Service. */
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load Audio101569_playlist.json with the given age
		// limit; the answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.EltaLio.Audio101569.PlaylistManager.action.LOAD",
				null, this, Audio101569_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio101569_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Refresh the playlist using a Service. **/
	private void expandPlaylist() {
		// Builds an empty placeholder playlist with this screen's name, current modes and owner
		// class, registers it as the manager's current playlist, then asks the manager to fill it
		// from the four resource arrays and save the result to the same JSON file. The spinner
		// started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.EltaLio.Audio101569.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio101569_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio101569/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist newPlaylist = builder.build();
		// Set before startService so the manager already has the placeholder when the request
		// arrives.
		Audio101569_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio101569_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio101569_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio101569_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio101569_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio101569_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/** Saves a serialized playlist into a file. */
	private void savePlaylist() {
		// The playlist is handed over through the manager's static current-playlist slot before
		// the save request is started, so the service has the list to write.
		Intent intent = new Intent("com.EltaLio.Audio101569.PlaylistManager.action.SAVE",
				null, this, Audio101569_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio101569_playlist.json");
		Audio101569_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Refresh the list view with the current playlist. */
	private void refreshList() {
		// Creates the adapter on first use and afterwards only swaps its playlist, then restores
		// the scroll position. With both a playlist and a service, a pending autoplay track or,
		// failing that, a pending refresh starts only when the service is stopped or paused on
		// another playlist.
		if (recyclerView == null) {
			return;
		}

		// Refresh the list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio101569));
		} else {
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending refresh this returns early and leaves needsPlaylistRefresh as
				// it is; the flag is cleared below only once both playlist and service were
				// present.
				if (!needsPlaylistRefresh) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			needsPlaylistRefresh = false;
		}
	}

	/** Play a specific track in the playlist. */
	private void playTrack(int index) {
		// Sets the playlist's current index first, even when nothing can be played, so the list
		// reflects the choice. Playback needs both the adapter's item at index and the service:
		// the service gets this playlist with autoplay off and a play intent carrying TRACK_INDEX.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (a != null) {
			item = a.getItem(index);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			// If the service is not bound, the same play intent is used to bind it, and the UI
			// refresh then comes from onServiceConnected instead of from here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/** Gives the service the newly loaded playlist, keeping the service's current track if possible. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Decides whether the service should take newPlaylist. When the service's list is neither
		// equal to the activity's current list nor the same playlist as newPlaylist, the service
		// is left alone. Otherwise the service's current item is located in newPlaylist and made
		// its current index, its player state is copied, and the service receives newPlaylist from
		// position 0; with no service playlist at all, newPlaylist is handed over directly.
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.isEqualTo(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service's index is kept only when it still points at the item the service is
				// on; otherwise that item is searched in newPlaylist, first as an item and then by
				// uri. Example: service index 4 but its current item sits at 2 in newPlaylist, so
				// newPlaylist's current index becomes 2; an index that isValidIndex rejects leaves
				// it unchanged.
				int index = servicePlaylist.getCurrentIndex();
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem servicePlayerItem = audioService.getCurrentItem();
					if (servicePlayerItem != null) {
						index = newPlaylist.indexOf(servicePlayerItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(servicePlayerItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/** Start the spinning icon action bar. */
	private void startRefreshAnimation() {
		// With the menu item present the spinner starts now and no request stays pending; before
		// the menu exists, refreshSpinning records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/** Stop the spinning icon on the Refresh button. Called when Refresh completes. */
	private void stopRefreshAnimation() {
		// refreshSpinning is cleared even without a menu item, which also cancels any spin request
		// still waiting for the menu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/** Stops the time view from blinking and makes it visible. */
	private void resetBlink() {
		// Acts only when the time view exists: the blinker is stopped and the view forced visible,
		// since the blink may have left it hidden.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Called when the user clicks a player control button. */
	@Override
	public void onClick(View view) {
		// Dispatches on the view id; taps that need the service do nothing while it is not
		// connected.
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}

			// Play hands the service this playlist and asks it to start the playlist's current
			// index, or 0 without a playlist, with PLAYER_TYPE 0.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			int index = 0;
			if (playlist != null) {
				index = playlist.getCurrentIndex();
			}
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			startService(intent);

			getEventSuffix();
			getActivityTitleForAnalytics();
		} else if (viewId == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
			startService(intent);
		} else if (viewId == R.id.stop) {
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());

			startService(intent);
		} else if (viewId == R.id.prev) {
			// On this playlist the service moves to the previous track; otherwise only the
			// activity playlist's index steps back and the rows redraw, so nothing starts playing.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			// Same split as previous, with a MANUAL advance reason for the local step.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, confirming the new state with a
			// toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio101569_activity_title);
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
		// Delegates to the static parentChecker with the fixed string material.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if the permission is now held and a request is
		// pending, it resumes at setAsWithPermission, which next checks storage permission; if not
		// held, the pending request is dropped. Every request code still reaches the superclass
		// call below.
		if (requestCode == PERMISSIONS_REQUEST_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setAsWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Handles the items of the track context menu. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the track index, because onCreateItemContextMenu adds each entry
		// with trackIndex as its id, and the group id selects the action; an id of -1 goes to the
		// superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info records the item and opens the progress dialog; onPrepareDialog then starts
		// the fetch for pendingItem.
		if (groupId == MENU_ID_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		// Set by the cache-and-play and play actions.
		boolean trackEvent = false;
		switch (groupId) {
		case MENU_ID_RINGTONE:
			// Ringtone, notification and alarm run only when allowed, and each needs
			// write-settings first and storage permission second; without write-settings the user
			// is sent to the settings screen and onActivityResult picks the request up from there.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setAsWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
				}
			}
			break;

		case MENU_ID_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setAsWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
				}
			}
			break;

		case MENU_ID_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setAsWithPermission(PERMISSIONS_REQUEST_SET_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, itemId);
				}
			}
			break;

		case MENU_ID_SHARE:
			// Shares a text built from the row's item, falling back to the app-name text when that
			// text is empty; a missing playlist or item gives an error toast and no share.
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(itemId);
					if (shareItem != null) {
						String text = buildNowPlayingText(shareItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		case MENU_ID_ADD_TO_CACHE_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// A fresh request code from IdGenerator keeps this PendingIntent from matching
					// an earlier one that PendingIntent.getService would otherwise return. The
					// play intent carries the track index, player type, playlist id, the manager's
					// action prefix, the title when present, and a PendingIntent that reloads the
					// playlist file.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
							Audio101569_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.EltaLio.extra.TITLE", title);
					}
					Intent loadIntent = Audio101569_PlaylistManager.newLoadIntent(this, "Audio101569_playlist.json");
					playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// The download goes straight to the bound cache service when available, or
						// through a DOWNLOAD intent with the AUTOPLAY flag otherwise; in both
						// cases autoplayIntent goes along with it.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						trackEvent = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case MENU_ID_ADD_TO_CACHE:
			// Downloads without playing, only for downloadable items that are not live streams;
			// the intent path sets AUTOPLAY to false.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;

		case MENU_ID_ADD_TO_QUEUE:
			// Queueing needs the bound cache service; without it this case does nothing.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.downloadFile(audioItem.uri);
				}
			}
			break;

		// Play now and play next both start the track at once through playTrack.
		case MENU_ID_PLAY_NOW:
		case MENU_ID_PLAY_NEXT:
			playTrack(itemId);
			trackEvent = true;
			break;

		case MENU_ID_PAUSE:
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case MENU_ID_STOP:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case MENU_ID_RESET:
			// For the current track of the playing playlist, playback seeks to 0 and the cached
			// position resets; for other rows only the cached position resets, which needs the
			// bound cache service. Rows redraw only if something changed.
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			break;

		case MENU_ID_DELETE_CACHED_COPY:
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// the service is not bound.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		if (trackEvent) {
			getEventSuffix();
			getActivityTitleForAnalytics();
		}

		// Every known group counts as handled, even when a flag or a missing playlist meant
		// nothing was done.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are wired before the playlist is obtained because refreshList attaches its adapter
		// to recyclerView, and saved state is read before choosing how to obtain the playlist
		// because a pending track info dialog changes the age limit passed to loadPlaylist.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio101569_activity_title);

		// Inflate the player controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout; if inflation
			// returns null the stub is hidden.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up before any playlist is built, since refreshList and playTrack read its adapter.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; later passed to ThemeResolver.getAppName for the share fallback text.
		if (defaultColor == -1) {
			defaultColor = ThemeResolver.resolve(this);
		}

		boolean trackInfoPending;
		// Restores the dialog and toolbar state written by onSaveInstanceState under matching
		// keys; a restored pendingItem counts as track info pending even when no dialog was
		// showing.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack defaults to -1, meaning no track to start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsPlaylistRefresh = false;

		// When the manager is idle, expandable resource arrays go through loadPlaylist, normally
		// with the one-day limit and with 0 while track info is showing or pending; otherwise the
		// playlist is built right here from the four resource arrays and listed at once.
		if (!Audio101569_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio101569_track_types,
					R.array.Audio101569_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Reload a cached playlist only if it is not older than a day, unless track info is being shown.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio101569/playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio101569_track_files,
						R.array.Audio101569_track_titles,
						R.array.Audio101569_track_descriptions,
						R.array.Audio101569_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy its broadcast will deliver the playlist; on a fresh start
			// the expandable flags are computed here because no saved state holds them, and an
			// ongoing expansion restarts the spinner.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio101569_track_types,
						R.array.Audio101569_track_files);
			}
			if (Audio101569_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no vibrant colour, so applyThemeColors takes the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/** Create the dialog that displays information from Shoutcast tags. */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Song info keeps its inflated view in trackInfoView for onPrepareDialog to fill, and its
		// OK button or cancel clears showingTrackInfo. Getting info is an indeterminate progress
		// dialog whose cancel stops the running task and removes the dialog, so the next
		// showDialog builds a new one.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SONG_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}

			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}

			}).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	/** Sets up the share and refresh items of the action bar. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is forced into the toolbar with its icon when shareAsAction is set and removed
		// otherwise; refresh is kept, and a waiting spin started, only when needsRefresh is set.
		MenuInflater inflater = getMenuInflater();
		// Inflate the options menu from XML.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/** This method is called after delayed ad has finished loading. */
	@Override
	public void onDelayedAdLoad() {
		// Passes the content ad container to AdLoader again after the superclass has handled the
		// delayed load.
		super.onDelayedAdLoad();

		/** Show a banner ad. */
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any info task with interruption, drops the pending item and the service
		// reference, and stops blinking before the superclass tears down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	/** Handle the options menu. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share text comes from the service's now-playing text when it has a track, followed by a
		// space and the uri for remote items; otherwise from the playlist's current item;
		// otherwise the app-name text. Example: a remote item titled Song gives the listening_to
		// text for Song, a space, then its uri.
		boolean itemHandled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.share) {
			// Set up the Share Intent.
			String text = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null) {
					if ((title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, title);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			itemHandled = true;
		} else if (itemId == R.id.refresh) {
			// Saving the scroll position first lets refreshList restore it once the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventSuffix();
			getActivityTitleForAnalytics();
			itemHandled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			itemHandled = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saves the list position each time the screen leaves the front, and clears
		// configChanging.
		super.onPause();
		saveListPosition();

		configChanging = false;
	}

	/** Configure the track info dialogs. */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		// For song info, each section shows its heading, divider and text only for a non-empty
		// value, while the title text is always set, falling back to track_has_no_title. Nothing
		// is filled when showingTrackInfo is false or the view was never inflated.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SONG_INFO) {
			if (!showingTrackInfo || (trackInfoView == null)) {
				return;
			}

			TextView tv;
			View lheading;
			View viewline;

			tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			lheading = trackInfoView.findViewById(R.id.artist_heading);
			viewline = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (lheading != null) {
					lheading.setVisibility(View.VISIBLE);
				}
				if (viewline != null) {
					viewline.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (lheading != null) {
					lheading.setVisibility(View.GONE);
				}
				if (viewline != null) {
					viewline.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			lheading = trackInfoView.findViewById(R.id.album_heading);
			viewline = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (lheading != null) {
					lheading.setVisibility(View.VISIBLE);
				}
				if (viewline != null) {
					viewline.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (lheading != null) {
					lheading.setVisibility(View.GONE);
				}
				if (viewline != null) {
					viewline.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			lheading = trackInfoView.findViewById(R.id.year_heading);
			viewline = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (lheading != null) {
					lheading.setVisibility(View.VISIBLE);
				}
				if (viewline != null) {
					viewline.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (lheading != null) {
					lheading.setVisibility(View.GONE);
				}
				if (viewline != null) {
					viewline.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			lheading = trackInfoView.findViewById(R.id.shoutcast_heading);
			viewline = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (lheading != null) {
					lheading.setVisibility(View.VISIBLE);
				}
				if (viewline != null) {
					viewline.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (lheading != null) {
					lheading.setVisibility(View.GONE);
				}
				if (viewline != null) {
					viewline.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			lheading = trackInfoView.findViewById(R.id.description_heading);
			viewline = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (lheading != null) {
					lheading.setVisibility(View.VISIBLE);
				}
				if (viewline != null) {
					viewline.setVisibility(View.VISIBLE);
				}
				// Without a description text view the method returns before the saved scroll
				// offset is applied.
				if (tv == null) {
					return;
				}

				tv.setText(trackInfoDescription);
				tv.setVisibility(View.VISIBLE);
				// The scroll is posted so it runs after the newly set text has been laid out.
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			} else {
				if (lheading != null) {
					lheading.setVisibility(View.GONE);
				}
				if (viewline != null) {
					viewline.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// For getting info, live streams fetch stream metadata with Downloader unless their
			// uri equals lastBadHtml, in which case empty metadata is shown at once. Other items
			// read tags with AssetInfoTask for assets or StreamInfoTask otherwise, and with no
			// pending item the progress dialog is simply removed.
			final AudioItem trackInfoPendingItem = pendingItem;
			if (trackInfoPendingItem != null) {
				if (trackInfoPendingItem.type.isLiveStream()) {
					if (isNewBadHtml(trackInfoPendingItem.uri)) {
						pendingItem = trackInfoPendingItem;
						TrackInfoListener metadataListener = new TrackInfoListener() {

							@Override
							public void onTrackInfo(TrackInfo metadata) {
								showTrackInfo(trackInfoPendingItem, metadata);
							}

						};
						Downloader downloader = new Downloader(metadataListener);
						infoTask = downloader;
						downloader.execute(new String[] {trackInfoPendingItem.uri});
						return;
					}
					showTrackInfo(trackInfoPendingItem, TrackMetadata.empty());
					return;
				}

				pendingItem = trackInfoPendingItem;
				// Clears the task state, then posts the dialog swap through handler: title from
				// the info when non-empty, else the item's title; artist, album and year from the
				// info or empty; description from the item; scroll reset to the top.
				TrackInfoListener listener = new TrackInfoListener() {

					@Override
					public void onTrackInfo(final TrackInfo info) {
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = ((info != null) && (info.getSongTitle().length() > 0)) ? info.getSongTitle() : trackInfoPendingItem.title;
									trackInfoArtist = (info != null) ? info.artist : "";
									trackInfoAlbum = (info != null) ? info.album : "";
									trackInfoYear = (info != null) ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackInfoPendingItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_SONG_INFO);
								}

							});
						}
					}

				};
				if (trackInfoPendingItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String path = trackInfoPendingItem.uri;
						// Asset paths are prefixed with the playlist folder when it is non-empty,
						// so folder audio and uri a.mp3 open audio/a.mp3.
						String folder = (playlist != null) ? playlist.folder : null;
						if ((folder != null) && (!"".equals(folder))) {
							path = folder + "/" + path;
						}
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					} catch (IOException exception) {
						// If the asset cannot be opened the task never starts, so the state is
						// cleared and the progress dialog removed here.
						exception.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}

							});
						}
					}
					return;
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[] {trackInfoPendingItem.uri});
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed on
			// a later handler turn.
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}

				});
			}
		}
	}

	/** Checks the current shuffle and repeat modes in the options menu. **/
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entry that matches the current modes; an unknown repeat mode checks
		// OFF.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu modesMenu = menuItem.getSubMenu();
			if (modesMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeItem = modesMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu modesMenu = menuItem.getSubMenu();
			if (modesMenu != null) {
				MenuItem modeItem = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					modeItem = modesMenu.findItem(R.id.repeat_mode_off);
					break;

				case ALL_TRACKS:
					modeItem = modesMenu.findItem(R.id.repeat_mode_all);
					break;

				case ONE_TRACK:
					modeItem = modesMenu.findItem(R.id.repeat_mode_single);
					break;

				default:
					modeItem = modesMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_SET_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Permission was granted. Do the task.
				setRingtoneAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSIONS_REQUEST_SET_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Permission was granted. Do the task.
				setRingtoneAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSIONS_REQUEST_SET_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Permission was granted. Do the task.
				setRingtoneAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/** Reloads or expands the playlist when the activity comes back. */
	@Override
	protected void onRestart() {
		// Only expandable playlists react: an EXPANDED status expands again, SAVED reloads the
		// file with the one-day limit, and any other status does nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio101569_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}
	}

	/** Restore the activity state. */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/** This is called when an orientation change or configuration change occurs.
	 *  The method "onDestroy" is still called.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Saves the track info and toolbar state of this Activity. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate. The scroll offset is taken from the live dialog
		// only while it shows; otherwise no offset is written and onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** Bind the AudioService if it is not already bound and register the broadcast receivers. */
	@Override
	public void onStart() {
		// Binds the service once, registers each of the three receivers only if it is not already
		// registered, and redraws the controls.
		super.onStart();

		streamType = getStreamType();

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;

				// Bind to the AudioService, and set up a serviceConnection object
				// to communicate with the AudioService.
				Intent intent = new Intent("com.EltaLio.audio.action.START", null,
						this, AudioService.class);
				// Binding uses the START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the
				// service if it is not running.
				intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null) {
			IntentFilter broadcastIntentFilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			broadcastIntentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastIntentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			broadcastIntentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			broadcastIntentFilter.addAction("com.EltaLio.broadcast.ERROR");
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, broadcastIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter broadcastIntentFilter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			broadcastIntentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register a receiver that listens for ringtone broadcasts.
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.EltaLio.Audio101569.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.EltaLio.Audio101569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.EltaLio.Audio101569.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.EltaLio.Audio101569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.EltaLio.Audio101569.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache task, unbinds and unregisters, and drops the cached views so the next start
		// looks them up again.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio101569_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
	protected void onUserLeaveHint() {
	}

	/** Builds the "listening to" text for sharing an item. */
	private String buildNowPlayingText(AudioItem item) {
		// Builds the share text for one item. Without a title the uri stands in; with a title,
		// whichever of artist, album and year exist are appended in brackets, comma-separated and
		// in that order, and remote items get a space and their uri. Example: title Song, artist
		// A, no album, year 1999, remote uri u gives Song (A, 1999) u inside the listening_to
		// string; a null item yields that string with empty text.
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle == null) || (itemTitle.length() == 0)) {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					title = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveArtist || haveAlbum || haveYear) {
					itemTitle += " (";
					if (haveArtist) {
						itemTitle += artist;
						itemTitle = haveAlbum ? (itemTitle + ", " + album) : itemTitle;
						itemTitle = haveYear ? (itemTitle + ", " + year) : itemTitle;
					} else if (haveAlbum) {
						itemTitle += album;
						itemTitle = haveYear ? (itemTitle + ", " + year) : itemTitle;
					} else if (haveYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				title = item.isRemote() ? ((itemTitle.length() > 0 ? (itemTitle + " ") : itemTitle) + item.uri) : itemTitle;
			}
		}

		return getString(R.string.listening_to, title);
	}

	/** Sets the player control colors from the toolbar swatch. */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int vibrantRgb) {
		// -1 means no swatch, so the background stays as it is, but the colours are still applied
		// with vibrantRgb.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(vibrantRgb);
	}

	/**
	 * accentColor comes from vibrantRgb, or from the toolbar theme's text colour when vibrantRgb
	 * is -1, keeping its previous value if neither is available. tintColor starts as accentColor
	 * and is replaced by the theme's secondary colour when the toolbar theme resolves; main
	 * controls and time texts take the accent, the shuffle and repeat indicators the tint.
	 */
	private void applyThemeColors(int vibrantRgb) {
		if (vibrantRgb == -1) {
			int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResource));
			}
		} else {
			accentColor = vibrantRgb;
		}
		tintColor = accentColor;

		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
		}

		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		v = (ImageView)findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Returns true if the uri is not the one that last returned bad HTML. */
	private boolean isNewBadHtml(String uri) {
		// False for a null uri and for the uri stored in lastBadHtml, true otherwise.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item,
			final TrackMetadata metadata) {
		// Clears the task state at once, then on the handler's thread swaps the progress dialog
		// for song info. Metadata that is neither null nor the instance TrackMetadata.empty()
		// returns, compared by reference, adds the stream's song title under the item title and a
		// status block: online when status is non-zero, then listener counts and bitrate, one per
		// line.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String text = null;
					String newline = System.getProperty("line.separator");
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						text = item.title;
						if (metadata.getSongTitle().length() > 0) {
							text += newline + newline + metadata.getSongTitle();
						}
						trackInfoTitle = text;

						text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						text += newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						text = "";
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = text;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_SONG_INFO);
					isNewBadHtml(item.uri);
				}

			});
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(MENU_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed) {
					if (hasPhone()) {
						menu.add(MENU_ID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationAllowed) {
					menu.add(MENU_ID_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed) {
					menu.add(MENU_ID_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(MENU_ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/** This broadcast receiver waits for audio service broadcasts. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		/**
		 * Ignores each broadcast unless this playlist is the one playing. STATE_CHANGED redraws
		 * the controls for the new state and then the rows, POSITION_CHANGED moves the bar, and
		 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Never process audio service messages sent for different playlists.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
			{
				String player_state = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is null or not a PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(player_state);

				switch (playerState) {
				// Preparing shows pause, stops blinking and rewinds the bar and time text.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetBlink();
					break;

				// Paused shows play and starts blinking the time; the blink stops once playing
				// resumes or playback stops.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				// Stopped rewinds and clears the title unless it already shows the placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetBlink();
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while the seek bar is null, as after onStop.
				if (seekBar != null) {
					int ms = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(ms);
					setCurrentTimeText(TimeFormatter.format(ms));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the placeholder; while the service is stopped, real text is
				// blanked unless the title already shows the placeholder.
				String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist with the modes read before
		 * the swap, sync it into the service and the list, and hand it to the service when
		 * updateService allows. LOADED also saves it and refreshes the controls, while EXPANDED
		 * stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EltaLio.Audio101569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Give the service the new playlist only if it plays this playlist or none.
				boolean updateService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				// updateService above is decided against the old playlist; the modes are read now,
				// before the swap, so the new playlist inherits the modes in effect.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist p = Audio101569_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlayerState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.EltaLio.Audio101569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist failed to load, so build it again.
				expandPlaylist();
			} else if ("com.EltaLio.Audio101569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist p = Audio101569_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.EltaLio.Audio101569.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText shadows the field; valueOf throws if the status is not a
				// PlaylistStatus name, and only ERROR_EXPANDING changes anything.
				String statusText = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Walks the playlist in the background and brings each cached entry's state in line with its
	 * file and with the service. Each loop checks isCancelled so onStop can cut it short, and the
	 * Boolean result tells onPostExecute whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio101569 owner;

		@Override
		protected final Object doInBackground(Object[] parms) {
			boolean notify = false;

			// Needs the owner's playlist and cache service; without them it reports no change.
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				// Files are checked for existence only on Wi-Fi; off Wi-Fi local_file_missing
				// stays true, so downloaded entries are marked not downloaded. Queued downloads
				// start only while connected.
				boolean isWiFi = NetworkState.isWifi();
				boolean allowCacheDownload = NetworkState.isConnected();

				// If audioService is active, update the playing or streaming cache items.
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					// A different playlist uses AudioItem.empty() as the playing item, so no row is
					// seen as playing.
					AudioItem playingItem = (samePlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					CacheItem cacheItem;
					for (int n = 0; (n < count) && (!isCancelled()); n++) {
						AudioItem item = owner.playlist.getItem(n);
						if (item != null) {
							String fileName = item.uri;

							// Is the file playing or being streamed?
							boolean isPlayingItem = item.matches(playingItem);

							if (owner.audioCacheService.hasItem(fileName)) {
								cacheItem = owner.audioCacheService.getItem(fileName);
								// A downloaded entry whose file is missing loses its downloaded
								// flag; an entry in DOWNLOADED state without the flag either gets
								// the flag when its file is present or falls back to NONE.
								if (cacheItem.downloaded) {
									boolean local_file_missing = true;
									if (isWiFi) {
										if (owner.audioCacheService != null) {
											if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
												File targetFile = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
												boolean exists = targetFile.exists();
												if (exists) {
													local_file_missing = false;
												}
											}
										}
									}
									if (local_file_missing) {
										owner.audioCacheService.setItemDownloaded(fileName, false);
										notify = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean local_file_missing = true;
									if (isWiFi) {
										if (owner.audioCacheService != null) {
											if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
												File targetFile = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
												boolean exists = targetFile.exists();
												if (exists) {
													local_file_missing = false;
												}
											}
										}
									}
									if (local_file_missing) {
										owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									} else {
										owner.audioCacheService.setItemDownloaded(fileName, true);
									}
									notify = true;
								}

								// cacheState comes from cacheItem as it was fetched above, before
								// the updates made in this pass.
								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED entry starts downloading when the network is up and the
								// item is downloadable and not live; a PLAYING or STREAMING entry
								// that is not the service's current item becomes STOPPED.
								if (allowCacheDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											owner.audioCacheService.downloadFile(item.uri);
										}
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&&
										(!samePlaylist || !isPlayingItem)) {
									owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									notify = true;
								}
							}

							// The service's current item in this playlist is marked STREAMING or
							// PLAYING while playing and PAUSED while paused.
							if (samePlaylist && isPlayingItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(fileName,
											CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(fileName,
											CacheItem.CacheState.PLAYING);
									}
									notify = true;
								} else if (owner.audioService.isPaused()) {
									// Prevent the item from being deleted later.
									owner.audioCacheService.setItemStatus(fileName,
										CacheItem.CacheState.PAUSED);
									notify = true;
								}
							}
						}
					}
				} else {
					// Audio service is inactive.
					int count = owner.playlist.size();
					// With no service only the file checks run, and states such as PLAYING are
					// left as they are.
					for (int n = 0; (n < count) && (!isCancelled()); n++) {
						AudioItem item = owner.playlist.getItem(n);
						if (item != null) {
							String fileName = item.uri;

							if (owner.audioCacheService.hasItem(fileName)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(fileName);

								if (cacheItem.downloaded) {
									boolean local_file_missing = true;
									if (isWiFi) {
										if (owner.audioCacheService != null) {
											if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
												File targetFile = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
												boolean exists = targetFile.exists();
												if (exists) {
													local_file_missing = false;
												}
											}
										}
									}
									if (local_file_missing) {
										owner.audioCacheService.setItemDownloaded(fileName, false);
										notify = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean local_file_missing = true;
									if (isWiFi) {
										if (owner.audioCacheService != null) {
											if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
												File targetFile = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
												boolean exists = targetFile.exists();
												if (exists) {
													local_file_missing = false;
												}
											}
										}
									}
									if (local_file_missing) {
										owner.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									} else {
										owner.audioCacheService.setItemDownloaded(fileName, true);
									}
									notify = true;
								}
							}
						}
					}
				}
			}

			return notify;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the rows only when something changed and the task was not cancelled.
			boolean notify = ((Boolean)result).booleanValue();
			if (!isCancelled()) {
				if (notify) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter a = owner.recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

}
