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
 * Acts as the click listener for every control button and as the adapter's item-click and
 * context-menu listener, so list taps, long-press menus and button presses all arrive at this one
 * instance.
 */
public class Audio102648 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. The string values are
	 * what is actually stored, so renaming one drops any state saved under the old key.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Ids for the managed-dialog cycle: showDialog(DIALOG_TRACK_INFO_PROGRESS) makes
	 * onPrepareDialog start the info lookup, and the lookup's result removes that dialog and opens
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable queries it with the
	 * "material" key.
	 */
	private static final AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Last toolbar text color passed to onToolbarSwatchReady, which also paints it as the music
	 * controls' background.
	 */
	private int toolbarColor;
	/**
	 * Text last put into the track title by setTrackTitle. It is compared with R.string.no_track
	 * to decide whether a title may be overwritten, and it survives recreation through the bundle.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; while it is null, the download and delete actions send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. They are filled by showTrackInfo or the file-info
	 * listener before showDialog(DIALOG_TRACK_INFO), read by onPrepareDialog, and carried across
	 * recreation in the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. The track-info context action sets it before the
	 * progress dialog opens; a result or a cancel clears it. It is saved in the bundle, so a
	 * recreated activity still has the item when the progress dialog is prepared again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info lookup (a Downloader, AssetInfoTask or StreamInfoTask), kept so that cancelling
	 * the progress dialog or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item URI by isNewBadHtml and carried through the bundle under
	 * STATE_LAST_BAD_HTML.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes from the playlist manager (load, expand, save) rather than
	 * being built directly from the resource arrays; it decides what onCreate, onRestart and
	 * onStop do with the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList or service connection starts track 0, provided the service is
	 * stopped or paused on another list. onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose action view is expanded to show progress. It stays null until the
	 * options menu exists, and also when the refresh action has been removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True only when a spinner was requested before the menu existed. onCreateOptionsMenu then
	 * calls showRefreshProgress again, and the flag is saved in the bundle as
	 * STATE_REFRESH_IN_PROGRESS.
	 */
	private boolean progressRunning;
	/**
	 * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible. onPrepareDialog fills the dialog only
	 * when it is set, and both the OK and cancel paths clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. After onServiceConnected adopts the service's playlist, this is
	 * the same object the service holds, so index and mode changes made by either side are shared.
	 */
	private Playlist playlist;
	private CacheRequest cacheOperation;
	/**
	 * View references are looked up lazily by their setters; onStop nulls seekBar and
	 * trackTitleView so the views are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int themeId = -1;
	/**
	 * Ringtone action waiting for a permission, with -1 meaning none. Types 1, 2 and 3 stand for
	 * ringtone, notification and alarm, and the type doubles as the permission request code so
	 * onRequestPermissionsResult can tell which action to apply.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so each message replaces the text of the same toast.
	 */
	private Toast toast = null;

	// Initial value until the theme colors have been applied
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	private boolean serviceBound = false;
	private boolean bindPending = false;

	// Context menu item enable flags
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Blink phase for the current-time view: the next blink tick shows the view when this is true
	 * and hides it when it is false.
	 */
	private boolean titleVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
	 * once, by refreshList or by the service connection, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection callbacks for AudioService. On connect, the activity either adopts the service's
	 * playlist object when both describe the same list, or hands its own list to a service that
	 * has none. It then applies any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through a reference that may return null, so
			// audioService can be null here; each later step checks for that.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service playing this list restarts the blinking time on reconnect, because
			// the blinker is stopped whenever the activity goes away.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// Same contents: use the service's playlist object
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					// The service has no playlist or an empty one, so it receives this activity's
					// list without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play fires only when the service is stopped, or paused on a different list.
				// For example, with autoPlayTrack 2 and the service paused on another playlist,
				// track 2 starts; if the service is already playing this list, the request is
				// dropped but still consumed.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Refreshes the shuffle and repeat icons. Stored preferences take precedence in
			// getShuffleMode and getRepeatMode, so the icons show the saved modes even when an
			// adopted playlist carries different ones.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection callbacks for AudioCacheService. On connect, the shared "audio_cache.dat" file is
	 * selected and the per-activity cache file is passed to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio102648_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Disconnect clears the bound flag and the pending cacheOperation.
			cacheBound = false;
			cacheOperation = null;
		}
	};

	// Blinks the current time while paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick alternates the view: with titleVisible false the time is hidden and the
			// flag flips to true, so the next tick shows it again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and posts itself again only while the service is
	 * playing, so the loop ends on its own after a pause or stop. updatePlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int curPos = audioService.getPosition();
			// -1 means the service has no position. setProgress clamps that to the bar's minimum,
			// and the label shows 0:00.
			if (curPos != -1) {
				seekBar.setProgress(curPos);
				String text = TimeFormatter.format(curPos);
				setCurrentTimeText(text);
			}
			else {
				seekBar.setProgress(curPos);
				setCurrentTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			if (isPlaying) {
				// Keep updating
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the share text for an item: the title, then any album, artist and year in
	 * parentheses, then the URI for remote items; without a title only the URI is used. For
	 * example, title "Song", album "A", artist "B" and no year give "Song (A, B)".
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The pieces present are joined with ", " inside the parentheses. A title with
				// only a year gives "Song (1999)", and one with artist and year gives "Song (B,
				// 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					String uri = item.uri;
					if (title.length() > 0) {
						title += " ";
					}
					title += uri;
				}
				text = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The result is always passed through R.string.listening_to, even when the description
		// part is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request first, so the dialog callbacks and onRequestPermissionsResult can act on
	 * it later. Without storage permission it either shows a rationale dialog or requests the
	 * permission directly, then returns. With permission it maps the type to a RingtoneManager
	 * constant and clears the pending pair.
	 */
	private void setRingtoneOrSound(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		// Check/request the storage permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The rationale dialog's positive button requests the permission using the pending
			// type as the request code; the negative button, any other button, or cancelling the
			// dialog drops the pending action.
			if (shouldExplain) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio102648.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							return;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear any pending action if the dialog is canceled
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The request code is the action type (1 to 3), which onRequestPermissionsResult maps
			// back to a RingtoneManager type.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Set the ringtone, notification or alarm sound
		switch (type) {
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		// Clear the pending action since it is now complete
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis in
	 * the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.EltaLio.Audio102648.PlaylistManager.action.LOAD", null,
				this, Audio102648_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102648_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the lookup state at once, so a late cancel finds nothing left to cancel, then does
	 * the dialog work through the handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// The handler was created with the looper of the thread that constructed the activity, so
		// the dialog calls run there rather than on the thread that delivered the result.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String stats;
					// metadata is compared by identity with TrackMetadata.empty(), so only that
					// exact instance, or null, counts as no result.
					boolean success = !(metadata == null || metadata == TrackMetadata.empty());
					if (success) {
						String nl = System.getProperty("line.separator");
						String title = metadata.getSongTitle();
						// A non-empty song title is appended after a blank line: item "Radio One"
						// with song "Song X" gives "Radio One", an empty line, then "Song X". An
						// empty song title leaves just the item title.
						title = (title.length() > 0) ? item.title + nl + nl + metadata.getSongTitle() : item.title;
						trackInfoTitle = title;
						// A status of 0 means offline; any other value means online.
						int stringId = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String status = getString(stringId);
						stringId = R.string.metadata_current_listeners;
						String currentListeners = getString(stringId, metadata.currentListeners, metadata.uniqueListeners);
						stringId = R.string.metadata_peak_listeners;
						String peakListeners = getString(stringId, metadata.peakListeners);
						stringId = R.string.metadata_max_listeners;
						String maxListeners = getString(stringId, metadata.maxListeners);
						stringId = R.string.metadata_bitrate;
						String bitRate = getString(stringId, metadata.bitrate);
						// The stats text has five lines: status, current and unique listeners,
						// peak listeners, max listeners and bitrate. Artist, album and year are
						// blanked below, so onPrepareDialog hides those sections for streams.
						stats = status + nl + currentListeners + nl + peakListeners +
								nl + maxListeners + nl + bitRate;
					}
					else {
						trackInfoTitle = item.title;
						stats = "";
					}
					trackInfoShoutcast = stats;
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

	/**
	 * Tints the shuffle indicator: SEQUENTIAL gets the plain icon in the inactive color, SHUFFLE
	 * the accent color, and any other value the plain icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int menuIconColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				menuIconColor = inactiveColor;
				break;
			// SHUFFLE only recolors and keeps whatever drawable is already set.
			case SHUFFLE:
				menuIconColor = accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(menuIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, saves it under
	 * PLAYLIST_MODE and shows the optional toast. Choosing SHUFFLE reshuffles the activity list
	 * every time it is called.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist bdlist = null;
		if (audioService != null) {
			bdlist = audioService.getPlaylist();
		}
		if (bdlist != null) {
			bdlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when there is no activity list or hasSameOrder
				// reports a different order; a list already in the same order as the activity's is
				// left as it is.
				if (playlist == null || !(bdlist.hasSameOrder(playlist))) {
					bdlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// The enum name is stored and read back with valueOf in loadShuffleMode, so renaming a
		// ShuffleMode constant breaks values that were already saved.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Chooses the repeat icon and tint: OFF uses the plain icon in the inactive color, ONE_TRACK
	 * the repeat-one icon in the accent color, ALL_TRACKS the plain icon, and any other value the
	 * plain icon in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int menuIconColor;
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				menuIconColor = inactiveColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				menuIconColor = accentColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				menuIconColor = accentColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(menuIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service first, then to the activity playlist, refreshes the icon,
	 * stores the enum name under REPEAT_MODE and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * Both buttons share one click listener, so each caller switches on the button constant; the
	 * separate cancel listener covers dismissal by back or by an outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play or pause, treating a service that is playing a different playlist
	 * as not playing. The buttons are looked up lazily because onStop can leave them unset.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when there is no cache service or the name is null or empty; otherwise it checks
	 * whether the path the cache service builds for that name exists on disk.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean isBad = uri != null && !uri.equals(lastBadHtml);
		return isBad;
	}

	/**
	 * Saves the action, then explains and, on OK, opens the system write-settings screen for this
	 * package with request code 50. onActivityResult retries the action when the permission is
	 * granted and otherwise clears it.
	 */
	private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					manageWriteIntent.setData(Uri.parse("package:com.EltaLio"));
					startActivityForResult(manageWriteIntent, 50);
					return;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					return;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clear any pending action if the dialog is canceled
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Assigns the playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a new list. If the service holds no list yet,
		// the new one is assigned directly.
		if (audioService != null && newPlaylist != null) {
			Playlist bdlist = audioService.getPlaylist();
			if (bdlist != null) {
				Playlist.prepare();
				// When the service list is not equal to the activity's current list, the new list
				// is assigned only if it is the same playlist as the service's; an unrelated list
				// is not pushed to a playing service.
				if (!bdlist.isEqualTo(playlist)) {
					if (!bdlist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Reuses the service's own index only while the item at that index is still
					// the service's current item. Otherwise it finds that item in the new list,
					// first by item and then by URI; for example, a track the service plays at
					// index 3 that now sits at index 5 becomes current index 5.
					int currentTrack = bdlist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(bdlist.getItem(currentTrack), audioService.getCurrentItem())) {
						// Find the service's item in the new playlist
						AudioItem savedItem = audioService.getCurrentItem();
						if (savedItem != null) {
							currentTrack = newPlaylist.indexOf(savedItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(savedItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An index of -1 or out of range is not applied, and the new list keeps its
					// own current index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes the service's current player state, so its highlight matches
				// what is actually playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored. The shared Toast has its text replaced and is shown
	 * again, instead of a new toast being made for each message.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// There is no persistent Toast yet: Create one.
				// Content will be set below.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				// Set the toast text and show it
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the accent and inactive colors and tints the controls with them. -1 means no color was
	 * given, and the toolbar theme's text color is used if that theme resolves. If it does not
	 * resolve, the previous accent stays.
	 */
	private void applyThemeColors(int backgroundColor) {
		if (backgroundColor == -1) {
			// No color given: use the toolbar theme's color
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				backgroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				accentColor = backgroundColor;
			}
		}
		else {
			accentColor = backgroundColor;
		}
		// The inactive color is the accent itself unless the toolbar theme can derive a secondary
		// color from the accent.
		inactiveColor = accentColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
		}

		// Transport buttons, title and times take the accent color, while the shuffle and repeat
		// indicators start in the inactive color until updateShuffleIndicator or
		// updateRepeatIndicator tints them.
		ImageView iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * holds an item, that the item is not a live stream, and, for ringtones only, that the device
	 * has a phone radio. Each failed check shows a long toast. On success SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Live streams have no finite file to copy, so they are refused for every
					// sound type.
					if (item.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						String text = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone radio; notification and alarm sounds
					// are allowed without one.
					if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		else {
			String typeName = getRingtoneTypeName(type);
			String text = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Marks the position as current in the playlist, then plays it only if the adapter has an item
	 * there and a service is known. The service receives the playlist before the play intent
	 * carrying TRACK_INDEX.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// recyclerView is set in onCreate, before any click or service callback can reach here.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
				startService(intent);
				// Nulling trackTitleView makes the next updatePlaybackUi fetch the now-playing
				// text from the service again.
				trackTitleView = null;
				// If the service is not bound, it is bound with the same play intent and
				// updatePlaybackUi waits for onServiceConnected; otherwise the UI is refreshed at
				// once.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expects RingtoneManager type constants, not the 1 to 3 menu codes; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String typeName = getString(stringId);
		return typeName;
	}

	/**
	 * Also records the text in statusText, which the bundle saves and which the placeholder checks
	 * compare against.
	 */
	private void setTrackTitle(String itemTitle) {
		statusText = itemTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(itemTitle);
		}
	}

	/**
	 * Hands the manager a playlist carrying this screen's name, modes and owner class through the
	 * static setLoadedPlaylist, then sends EXPAND with the resource array ids. The spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102648.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio102648_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102648/playlist_100";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The playlist travels through a static field on the manager rather than through the
		// intent, so it has to be set before startService.
		Audio102648_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio102648_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio102648_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio102648_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio102648_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102648_playlist.json");
		// Asks the manager to save after expanding; PLAYLIST_EXPANDED then triggers no extra save
		// in the receiver.
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and swaps the playlist into it afterwards, restores the
	 * saved scroll position, and then applies any pending auto-play or refresh start. It does
	 * nothing when recyclerView is missing.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102648));
		}
		else {
			// Swap in new data
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Try to restore the scroll position after refreshing
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: autoPlayTrack 4 plays track 4 when the service
			// is stopped or paused on another list, and is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending refresh there is nothing to start; refreshPending is only
				// cleared on the paths that check it.
				if (!refreshPending) {
					return;
				}
				boolean isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentList)) {
					playTrackAt(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes in a file named after the package, unlike getPreferences,
	 * whose file is specific to this activity and holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Returns the stored mode first. Because loadRepeatMode supplies OFF when the key is missing,
	 * the playlist, service and OFF fallbacks are reached only when no preferences object exists.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(text);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String text = prefs.getString("PLAYLIST_MODE", defaultValue);
			shuffleMode = Playlist.ShuffleMode.valueOf(text);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the saved "listIndex", or to row 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION is returned when no row is fully visible, and it is stored as 0 so
			// restoreScrollPosition gets a valid index.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// Along with the scroll index, records the playlist's player state name and
					// current track index.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The seek bar is looked up lazily, since onStop clears the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The gate for most UI updates: true only with a service, a playlist, and the service holding
	 * the same playlist. AudioServiceReceiver drops every broadcast while it is false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrentPlaylist = (audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
		return playingCurrentPlaylist;
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so it reports true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item exists, its action view is expanded at once and progressRunning ends up
	 * false. Otherwise progressRunning is set to true so onCreateOptionsMenu calls this again when
	 * the item appears.
	 */
	private void showRefreshProgress() {
		boolean notRunning = true;
		if (refreshMenuItem == null) {
			// Menu not created yet: progress is shown once the menu exists
		}
		else {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			notRunning = false;
		}
		progressRunning = notRunning;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Rebuilds the seek bar, times, title and buttons from the service. While the service plays
	 * this list, the bar is enabled, ranged to the track duration and kept moving by
	 * progressUpdater. Otherwise everything is reset to the "no track" state.
	 */
	private void updatePlaybackUi() {
		// Looked up every time because onStop clears seekBar and the layout may have been
		// recreated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is taken from the service when the view reference was dropped,
					// nothing was shown yet, or the placeholder is showing, so a real title
					// already on screen is not replaced.
					if (trackTitleView == null || statusText == null || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String text = "0:00";
					int curPos = audioService.getPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						text = TimeFormatter.format(curPos);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(text);
					text = "0:00";
					// A duration of -1 leaves the total time at 0:00.
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						text = TimeFormatter.format(totalTime);
					}
					setTotalTimeText(text);

					// Only a playing service starts the once-a-second updater, which then keeps
					// itself going until playback stops.
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so the updater's own setProgress calls do not feed
						// back into the service.
						if (fromUser) {
							if (audioService == null) {
								return;
							}
							// The label still follows the drag while the service plays another
							// list; only the seek itself is skipped.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Stop blinking
				resetBlink();

				// Update adapter so highlight is updated
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Passes the current playlist through the manager's static field, then sends SAVE for the same
	 * JSON file; the resulting PLAYLIST_SAVED broadcast has no effect here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102648.PlaylistManager.action.SAVE", null, this,
				Audio102648_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102648_playlist.json");
		Audio102648_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Stops the blinker and forces the time visible, so a stop in the hidden phase does not leave
	 * it blank. Nothing happens until the time view has been looked up.
	 */
	private void resetBlink() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds items whose group id is the action code and whose item id is the track position;
	 * onContextItemSelected dispatches on both. Track info is offered only for a non-null item,
	 * while the other entries depend on the enable flags.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, the same rule setRingtone enforces.
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio102648_activity_title);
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

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 comes back from the write-settings screen opened by requestWriteSettings. The
	 * permission is checked again, rather than trusting resultCode, and the saved action is
	 * retried; that retry may still ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					// Perform the action that caused this request to be made
					setRingtoneOrSound(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the service the current playlist and starts it at the playlist's current index,
	 * or 0 without a list. Pause and stop forward to the service. Previous and next go to the
	 * service when it plays this list and otherwise move only the local selection. Shuffle
	 * toggles, and repeat cycles.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int buttonViewId = v.getId();
			if (buttonViewId == R.id.play) {
				if (audioService != null) {
					// Must assign the current list to the service before starting it
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (buttonViewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (buttonViewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (buttonViewId == R.id.prev) {
				// When the service is playing another list, previous and next only move this
				// list's selection and refresh the highlight, without starting playback.
				boolean playingCurrentList = isPlayingCurrentPlaylist();
				if (playingCurrentList) {
					// isPlayingCurrentPlaylist has already shown that audioService is non-null
					// here.
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					// Refresh if not playing so UI will show the newly-selected track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (buttonViewId == R.id.next) {
				boolean playingCurrentList = isPlayingCurrentPlaylist();
				if (playingCurrentList) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// Refresh if not playing so UI will show the newly selected track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (buttonViewId == R.id.indicator_shuffle) {
				// Toggles from the effective mode, which is usually the stored preference:
				// SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String toastText = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, toastText);
			}
			else if (buttonViewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step; for
				// example, tapping twice from OFF lands on ALL_TRACKS.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track position and the group id is the action code. Items with id -1, and
	 * unknown groups, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Group 6 only records the item and opens the progress dialog; onPrepareDialog starts the
		// actual lookup.
		if (groupId == 6) {
			// Show track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					pendingTrackInfoItem = item;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		// Codes 1 to 3 set a ringtone, notification or alarm sound. Each first checks the
		// write-settings permission and, if it is missing, routes through requestWriteSettings,
		// which retries after the settings screen returns.
		switch (groupId) {
		case 1:	// Set as Ringtone
			if (ringtoneEnabled) {
				// Check permission
				if (canWriteSettings()) {
					setRingtoneOrSound(1, itemId);
				}
				else {
					requestWriteSettings(1, itemId);
				}
			}
			break;
		case 2: // Set as Notification Sound
			if (notificationEnabled) {
				// Check permission
				if (canWriteSettings()) {
					setRingtoneOrSound(2, itemId);
				}
				else {
					requestWriteSettings(2, itemId);
				}
			}
			break;
		case 3: // Set as Alarm Sound
			if (alarmEnabled) {
				// Check permission
				if (canWriteSettings()) {
					setRingtoneOrSound(3, itemId);
				}
				else {
					requestWriteSettings(3, itemId);
				}
			}
			break;
		case 4: // Share
			if (shareEnabled) {
				Intent intent = null;
				AudioItem trackItem;
				if (playlist != null) {
					trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						String shareText = describeItem(trackItem);
						// describeItem wraps even an empty description in R.string.listening_to,
						// so this fallback only applies if that wrapped string itself comes out
						// empty.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
								ThemeResolver.getAppName(this, themeId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Download-then-play, allowed only for downloadable, non-live items. It builds a play
		// intent for the track, then has the cache service download the file and fire that intent
		// when done.
		case 11: // Start download and play
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				// Downloads are only offered for downloadable, non-live tracks, since a live stream has
				// no finite file to cache.
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator.
					// PendingIntents that differ only in extras would otherwise match and reuse
					// one another.
					int requestCode = IdGenerator.next();

					Playlist currentPlaylist = playlist;
					String trackTitle = trackItem.title;

					Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
							Audio102648_PlaylistManager.getPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.EltaLio.extra.TITLE", trackTitle);
					}
					Intent playlistLoadIntent = Audio102648_PlaylistManager.createLoadIntent(this,
							"Audio102648_playlist.json");
					// The nested PendingIntent lets whoever fires the play intent reload this
					// screen's playlist from its JSON file first.
					playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlayIntent != null) {
						// A bound cache service is called directly; otherwise the download is
						// queued by intent with AUTOPLAY and the PendingIntent attached.
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
						}
						else {
							// Queue the item and set for auto-play
							Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Plain download, with the same downloadable and non-live checks as code 11 but no
		// auto-play.
		case 12: // Download
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						// Queue the item to be downloaded
						Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else {
						audioCacheService.downloadFile(trackItem.uri);
					}
				}
			}
			break;
		// Cancelling a download needs the bound cache service; without one, nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		// Both codes play the track at the given position.
		case 14:
		case 15:
			playTrackAt(itemId);
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when this list is the service's list and the chosen row is its
		// current track, so a menu on another row cannot pause unrelated playback.
		case 16: // Pause
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		// If the row is the service's current track, playback seeks to 0. The cache service, when
		// bound, also records position 0 for the track's URI, and the list is refreshed whenever
		// something changed.
		case 18: // Back to the start of the track
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached copy, through the bound service or by a DELETE intent when unbound.
		case 19: // Delete
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
					}
					else {
						audioCacheService.deleteItem(trackItem.uri);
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
	 * Inflates the controls and wires their clicks, sets up the list, restores the saved dialog
	 * and refresh state, reads any auto-play request, then either starts a playlist load or builds
	 * the list from resources. It ends by applying the default theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102648_activity_title);

		// The controls come from a ViewStub; inflating it puts the music_controls layout in the
		// stub's place.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
			// later looks the controls up by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// The layout must provide this RecyclerView, because the next lines and many later methods
		// use it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeId is resolved once, for the fallback share text when an item describes to nothing.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the dialog state, status title and refresh flags. A parcelled pending item
		// means a lookup was in progress, which selects the no-age-limit load below.
		if (savedInstanceState != null) {
			boolean infoVisible = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = infoVisible;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean(STATE_REFRESH_IN_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// AutoPlayTrack is -1 when the extra is absent, which leaves auto-play off.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When no load is running, an expandable list is loaded through the manager with the
		// refresh action enabled, while a fixed list is built and shown at once. When a load is
		// already running, the result arrives through the receiver registered in onStart.
		if (!Audio102648_PlaylistManager.isLoading(this)) {
			// Not loading a playlist right now
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio102648_track_types, R.array.Audio102648_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load without age limit while track info is shown or being fetched
				long loadDelay = showingTrackInfo || gettingTrackInfo ? 0L : 24L * 60L * 60L * 1000L;
				loadPlaylist(loadDelay);
			}
			else {
				// Build the playlist from the resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio102648/playlist_100";
				builder = builder.fromResources(this, R.array.Audio102648_track_files, R.array.Audio102648_track_titles,
						R.array.Audio102648_track_descriptions, R.array.Audio102648_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// The expandable flag is computed only on a fresh start, because a restored bundle
			// already carries it along with needRefreshAction.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio102648_track_types, R.array.Audio102648_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio102648_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Lets the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up content ads
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 resolves the colors from the toolbar theme; onToolbarSwatchReady applies them again
		// once the swatch color is known.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog to fill; the progress dialog can be cancelled to abort the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Clearing showingTrackInfo on both OK and cancel means the next saved
							// state no longer records the dialog as shown.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling cancels the running task and drops the pending item, so the
					// result is never shown. removeDialog discards the dialog, and the next
					// showDialog builds a new one.
					if (trackInfoTask != null) {
						// If user cancels, don't show track info or error
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	 * Keeps or removes the share and refresh actions according to their flags, and starts a
	 * spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			// Set up the share action
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove the share action menu item
			menu.removeItem(R.id.share);
		}
		// The refresh item is captured here, so showRefreshProgress can expand it from now on.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info lookup so its listener does not post dialogs to a destroyed activity, drops
	 * the service reference and stops the blinker.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinkTask.stop();
		super.onDestroy();
	}

	/**
	 * Handles the overflow actions. Cases that set handled return true; the rest fall through to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The scroll position is saved before expanding, so refreshList can scroll back to the
		// same row when the expanded list arrives.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// Prefers the service's now-playing text plus the URI of a remote current item, then the
		// playlist's current item, then a message with the app name resolved from themeId.
		case R.id.share: {
			String description = "";
			// For example, now-playing "Song X" from a remote item gives the listening_to text for
			// "Song X", followed by a space and the stream URI.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (!(trackTitle == null || trackTitle.length() <= 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
					description = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeItem(playlist.getCurrentItem());
			}
			// If neither the service nor the playlist gives a description, the share text falls
			// back to the name resolved from themeId.
			if (description.length() == 0) {
				description = getString(R.string.listening_to,
						ThemeResolver.getAppName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);

			startActivity(intent);
			handled = true;
			break;
		}
		// Shuffle choices apply the mode without a toast.
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position is saved on every pause, so restoreScrollPosition finds it after a
	 * restart or a list refresh.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the lookup for the progress
	 * dialog. Each info section is shown only when its text is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled once the dialog has been marked closed or before its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					}
					else {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				// Each section is a heading, a divider line and a text view hidden or shown
				// together. Streams end up with artist, album and year hidden because
				// showTrackInfo blanks those fields.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || (trackInfoArtist.length() <= 0)) {
					// Artist is blank: Hide artist UI
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					// Artist is not blank: Make sure artist UI is visible
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || (trackInfoAlbum.length() <= 0)) {
					// Album is blank: Hide album UI
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					// Album is not blank: Make sure album UI is visible
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || (trackInfoYear.length() <= 0)) {
					// Date is blank: Hide date UI
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					// Date is not blank: Make sure date UI is visible
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// The broadcast stats section shows only for live streams whose metadata was
				// found.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || (trackInfoShoutcast.length() <= 0)) {
					// Broadcast stats is blank: Hide broadcast stats UI
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					// Broadcast stats is not blank: Make sure broadcast stats UI is visible
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || (trackInfoDescription.length() <= 0)) {
					// Description is blank: Hide description UI
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					// Description is not blank: Make sure description UI is visible
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description text has been
						// laid out; restoring trackInfoScrollY directly could land before the
						// content has its full height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Chooses the lookup: live streams fetch stream metadata, asset files are read through
			// an AssetFileDescriptor, and other files go through StreamInfoTask. Without a pending
			// item, the progress dialog is simply removed.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A stream whose URI equals lastBadHtml skips the download and shows only the
				// item's title and description.
				if (item.type.isLiveStream()) {
					// Live stream: Get stream info (metadata)
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo metadata) {
								showTrackInfo(item, metadata);
							}
						};
						// The Downloader is kept in trackInfoTask, so the progress dialog's cancel
						// or onDestroy can stop it.
						Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(new String[]{item.uri});
					}
					else {
						// item.uri is same as a URI that already failed
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					// Not a stream: get info about the file
					pendingTrackInfoItem = item;
					// For files, the dialog text comes from the item's own title, album, artist,
					// year and description; the listener mainly signals that the lookup has
					// finished.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							handler.post(new Runnable() {
								@Override public void run() {
									// Dismiss the progress dialog
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									// Show the track info dialog
									trackInfoTitle = item.title;
									trackInfoAlbum = item.album;
									trackInfoArtist = item.artist;
									trackInfoYear = item.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					// Assets are opened from the app's assets folder; other URIs are read as
					// streams.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset name: folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							if (folder != null && !("".equals(folder))) {
								filename = folder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException ex) {
							// A missing asset ends the lookup and only closes the progress dialog,
							// without showing any info.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Dismiss the progress dialog
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									}
								});
							}
						}
					}
					else {
						// Non-asset files are looked up by URI with a StreamInfoTask.
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// No pending item, for example after a cancel, so only the progress dialog is
				// closed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Dismiss the progress dialog
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the effective shuffle and repeat modes each time the
	 * menu opens; any repeat mode other than ALL_TRACKS or ONE_TRACK checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the check mark for the current shuffle mode
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int subItemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItemId = R.id.shuffle_mode_off;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Set the check mark for the current repeat mode
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone action types used by setRingtoneOrSound. A grant calls
	 * setRingtone directly with the matching RingtoneManager type; an empty result array means the
	 * request was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared after every result, whether granted, denied or passed on to
		// the superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists, an EXPANDED status expands again from resources, a SAVED status
	 * reloads the JSON with a one-day limit, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio102648_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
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

	/**
	 * Marks that the activity is being kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending lookup item, lastBadHtml, the info dialog contents, the refresh flags and
	 * the title text, which onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the item whose info is being retrieved if any
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		// Save the current state of the track info dialog
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live ScrollView only while the dialog is showing;
		// otherwise no offset is saved and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// Save refresh options state
		savedInstanceState.putBoolean(STATE_REFRESH_IN_PROGRESS, progressRunning);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		// Save track status text
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds to the audio service unless it is bound or a bind is pending, registers the three
	 * receivers, and refreshes the playback UI, which stays in its disabled state until
	 * onServiceConnected runs.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending blocks a second bind from a quick stop and start before the connection
		// callback arrives.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up receiver for audio service status broadcasts
		if (audioServiceReceiver == null) {
			// Receivers are created only when null; onStop unregisters them and nulls them again,
			// so each onStart registers a fresh set.
			IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio102648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102648.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Run even before the bind completes; without a service the UI shows the "no track" state.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels any cache sync,
	 * unbinds the service, unregisters the receivers and drops cached view references.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Save unless a save is already running
			if (!Audio102648_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Only an established binding is undone; a bind that is still pending has no connection to
		// release yet.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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

		// Dropping trackTitleView makes the next updatePlaybackUi take the title from the service
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A toolbar text color of -1 leaves the controls' background alone; the background color is
	 * always passed to applyThemeColors, where -1 selects the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarTextColor, int backgroundColor)
	{
		if (toolbarTextColor != -1) {
			toolbarColor = toolbarTextColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(backgroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives SetRingtoneService results; the success and error actions are both accepted and
	 * produce no UI change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action to take on success
			}
			else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
				// No action to take on error
			}
		}
	}

	/**
	 * Handles playlist-manager results. A loaded or expanded list replaces the activity's list,
	 * keeps the current shuffle and repeat modes, is synced to the service and shown. A load that
	 * finds nothing triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EltaLio.Audio102648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlayingCurrentList = true;
				// && binds tighter than ||, so the flag is false only with no service, or with a
				// service whose non-null list differs from ours. A service without any list counts
				// as playing the current list.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(Audio102648.this.playlist)) {
					isPlayingCurrentList = false;
				}
				// Modes are read before the new list is assigned, so the loaded file cannot
				// override the user's current shuffle and repeat settings.
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				// This local shadows the field, hence the explicit Audio102648.this on each
				// assignment.
				Playlist playlist = Audio102648_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio102648.this.playlist = playlist;
					Audio102648.this.playlist.repeatMode = prevRepeatMode;
					Audio102648.this.playlist.shuffleMode = prevShuffleMode;
					syncServicePlaylist(Audio102648.this.playlist);
					refreshList();
					updateModeIndicators();
					// Saving right after the load writes the list back to the file with the kept
					// modes.
					savePlaylist();
					if (isPlayingCurrentList) {
						audioService.setPlaylist(Audio102648.this.playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// Make sure blink timer is running
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.EltaLio.Audio102648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from the resource arrays; its
				// PLAYLIST_EXPANDED broadcast arrives here later.
				expandPlaylist();
			}
			else if ("com.EltaLio.Audio102648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingCurrentList = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(Audio102648.this.playlist)) {
					isPlayingCurrentList = false;
				}
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				Playlist playlist = Audio102648_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio102648.this.playlist = playlist;
					Audio102648.this.playlist.repeatMode = prevRepeatMode;
					Audio102648.this.playlist.shuffleMode = prevShuffleMode;
					syncServicePlaylist(Audio102648.this.playlist);
					refreshList();
					updateModeIndicators();
					if (isPlayingCurrentList) {
						audioService.setPlaylist(Audio102648.this.playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.EltaLio.Audio102648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.EltaLio.Audio102648.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra(
						"com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException if the STATUS extra is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						// Stop the progress circle
						hideRefreshProgress();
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
		}
	}

	/**
	 * Updates the controls from audio-service broadcasts, but only while the service is playing
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are dropped, so playback started from elsewhere
			// does not change this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; valueOf throws on null or on
				// an unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				// Preparing also covers the automatic move to the next track: the title is
				// refreshed, the pause button is shown, and the progress is reset.
				case Preparing:
					// Handle case of starting next track automatically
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
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					// Stop blinking
					resetBlink();
					// On stop, a real title is blanked, but the "no track" placeholder is left in
					// place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				// Update adapter so highlight is updated
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing, which moves the bar back to the
				// start.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
			}
			else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String itemTitle = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. While the service is stopped, a non-empty
				// text is blanked unless the placeholder is already showing, matching the Stopped
				// handling above.
				if (itemTitle == null || itemTitle.length() == 0) {
					itemTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							itemTitle = "";
						}
					}
				}
				setTrackTitle(itemTitle);
			}
			else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
				// ignore this
			}
			else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	// Brings the cache states of the playlist items up to date
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services the task reads; doInBackground dereferences it, so
		 * it must be assigned before execute.
		 */
		Audio102648 activity;

		/**
		 * Walks every playlist item, stopping early when cancelled, and reconciles the cache
		 * service's records with the files on disk and with the player's state. It returns true
		 * when any record changed, so onPostExecute knows to redraw the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean itemChanged = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean hasNetwork = NetworkState.isConnected();
				boolean allowMobile = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the comparison item is
					// AudioItem.empty(); the later current-track checks also require
					// currentPlaylist, so no row is treated as current then.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					itemChanged = false;
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String trackUri = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
							// If the cache contains this item, verify that its file still exists
							if (activity.audioCacheService.hasItem(trackUri)) {
								// A record with downloaded set stays downloaded only when there is
								// a network connection and its file exists; otherwise the flag is
								// cleared. For example, a deleted file turns a downloaded record
								// back to not downloaded.
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								if (cacheItem.downloaded) {
									if (!(hasNetwork && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(trackUri, false);
										itemChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A record in DOWNLOADED state without the downloaded flag
									// gets the flag when its file is present and the network is
									// up, and otherwise drops to NONE.
									if (hasNetwork && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(trackUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									itemChanged = true;
								}
								// Reads state from the cacheItem fetched at the start of this
								// item, so updates made just above are not reflected in this
								// check.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Items still QUEUED are re-queued only when the network is
								// connected.
								if (allowMobile && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !isCurrentTrack)) {
									// Only the service's current track may remain PLAYING or
									// STREAMING; any other row still marked so is set to STOPPED.
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}
							// The current track's state mirrors the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, or PAUSED.
							if (currentPlaylist && isCurrentTrack) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// Neither playing nor paused: the current track's record keeps
									// whatever state the checks above left it in.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(trackUri, newState);
								itemChanged = true;
							}
						}
					}
				}
				else {
					// Without a service, only the downloaded flag and the DOWNLOADED state are
					// reconciled, with the same file and network checks as above.
					int count = activity.playlist.size();
					itemChanged = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem loopItem = activity.playlist.getItem(index);
						if (loopItem != null) {
							String uri = loopItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (hasNetwork && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (hasNetwork && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								itemChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return itemChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only for a completed run that changed something and only while the list
		 * view exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
