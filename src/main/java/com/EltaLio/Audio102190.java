/*
 * An activity that shows one playlist of audio tracks in a list, with play, pause, previous, next,
 * seek, shuffle and repeat controls. Playback runs in a bound AudioService, which the activity
 * drives by sending it start-service intents. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio102190_PlaylistManager. That manager answers with local
 * broadcasts, and on each one the `playlist` field is replaced and synced into the service.
 * AudioServiceReceiver updates the controls from service broadcasts only while the service holds
 * this same playlist. Context menu actions set tracks as system sounds after permission steps,
 * share text, manage cache downloads or open a track info dialog that background tasks fill in.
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
import android.support.v4.view.MenuItemCompat;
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
 * onCreate registers the activity as the click listener of the control buttons. Every
 * PlaylistAdapter built in refreshAdapter gets it as both its item click listener and its context
 * menu listener.
 */
public class Audio102190 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Sent as the FILENAME extra with every load, save and expand request, and passed to
	 * createLoadIntent, so all playlist manager operations read and write the same file.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio102190_playlist.json";
	/**
	 * When the cache service connects, this file's contents are merged into its selected cache
	 * file and the file is then deleted.
	 */
	private static final String CACHE_PLAYLIST_FILE_NAME = "Audio102190_cache.dat";
	/**
	 * getEventName lowercases this and appends "_event", giving "audio_event".
	 */
	private static final String CONTENT_TYPE = "Audio";

	/**
	 * Dialog ids for showDialog and removeDialog. Showing the progress id makes onPrepareDialog
	 * start a lookup, and showTrackInfo then swaps in the IDD_TRACK_INFO dialog with the result.
	 */
	private static final int IDD_TRACK_INFO = 2;
	private static final int IDD_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it so it can
	 * resume a pending sound assignment.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean sVisible = true;

	/**
	 * Static, so one reachability checker is shared by every instance of this activity;
	 * isParentReachable queries it with "material".
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	private int toolbarColor;

	/**
	 * Holds the text last passed to setTrackTitle. It is compared with the no_track string to
	 * decide whether a title may be overwritten or cleared, and it survives recreation under
	 * "StatusText".
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and nulled in onDestroy. Nearly every caller checks it for null,
	 * because broadcasts and clicks can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * If a sync task is running, onStop cancels it and drops the reference.
	 */
	private PlaylistCacheSync cacheTask;

	/**
	 * onCreateDialog inflates this for IDD_TRACK_INFO, onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * trackInfoScrollY and the trackInfo strings below hold the contents of the info dialog.
	 * showTrackInfo sets them, and they round-trip through the saved instance state so a dialog
	 * restored after rotation shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Context menu group 6 sets it, onPrepareDialog consumes
	 * it to start a task, and it is saved as "GettingTrackInfo" so a lookup in progress restarts
	 * after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * A live-stream URI equal to this value skips the network lookup; onPrepareDialog then shows
	 * empty metadata instead. It is volatile because background callbacks and the UI thread can
	 * both touch lookup state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need expanding through the playlist manager. It gates the save
	 * in onStop and the reload or re-expand in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When no auto-play index is pending, refreshAdapter plays track 0 once, but only while this
	 * flag is true. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu, and only when refreshNeeded is set.
	 * progressRunning remembers a request to show progress that came before the menu existed, so
	 * the request is applied once the menu is built.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressRunning;
	private boolean refreshNeeded;
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest pendingBinder;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means unresolved. onCreate resolves it once, and the share fallback uses it to look up
	 * the app name.
	 */
	int themeId = -1;

	/**
	 * A pending sound request: code 1 means ringtone, 2 notification and 3 alarm. The index is the
	 * track it applies to. Both fields stay set across the permission dialog and the settings
	 * screen, and -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
	 * the previous toast.
	 */
	private Toast toast = null;

	// Tint used until the toolbar theme provides a color
	private int activeColor = -536870913;
	/**
	 * Like activeColor, this starting value is replaced in applyThemeColors by a secondary color
	 * derived from the toolbar theme.
	 */
	private int inactiveColor = -536870913;

	/**
	 * serviceBound is true only between onServiceConnected and unbind or disconnect. bindPending
	 * stops onStart and playTrack from issuing a second bindService while one is in flight, and
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * With these defaults the item context menu offers only track info and share; the sound
	 * entries need the flags set to true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Flipped by the blink timer on each tick so the current-time view alternates between visible
	 * and invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created on the thread that builds the activity. showTrackInfo and onPrepareDialog post
	 * dialog work through it so results from task callbacks reach the UI there.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" start extra. Whichever of onServiceConnected and
	 * refreshAdapter first sees both the service and the playlist consumes it, then resets it to
	 * -1 so it fires at most once.
	 */
	private int autoPlayIndex = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is unwrapped to the service instance. The code below still null-checks
			// audioService before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Runs first so the seek bar, buttons and title reflect the service's current state
			// before the playlist hand-over below.
			updateSeekBar();

			// Reconnecting to a service paused on this playlist restarts the blinking time
			// display.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlayerState.Paused && blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks gets this activity's list, without auto-play. If the
				// service already holds the same playlist, the activity adopts the service's
				// instance instead, so the highlighted row and state match what is actually
				// playing.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play starts a track only when the service is stopped, or paused on a
				// different playlist; it never interrupts playback of this one. Example:
				// AutoPlayTrack=3 while the service is paused on this playlist leaves it paused,
				// and the index is still cleared.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators are redrawn from the saved modes, because adopting the service
			// playlist may have changed the local modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect this selects "audio_cache.dat" as the working cache file, then folds this
	 * activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_PLAYLIST_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingBinder = null;
		}
	};

	// Toggles the current time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Polls the service position once a second and re-posts itself only while the service
			// reports playing, so the loop stops by itself after a pause or stop. A position of -1
			// means none, and the label then shows 0:00.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Audio102190.this.progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text: the title followed by the album, artist and year that are present in
	 * parentheses, then the URI for remote items. Example: title "Song", album "A", no artist,
	 * year "1999" gives "Song (A, 1999)". With no title the URI alone is used. The result is
	 * always passed through the listening_to format, even when the message is empty.
	 */
	private String describeItem(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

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
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				message = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * Records the request, then checks the storage permission. If it is missing, the rationale
	 * dialog or the system prompt follows, and the result arrives in onRequestPermissionsResult
	 * under the same code. If it is already granted, the code maps straight to a RingtoneManager
	 * type, setAsSound runs, and the pending request is cleared.
	 */
	private void requestSoundPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// showConfirmDialog gives this listener to both buttons, so `which`
							// decides between requesting the permission and abandoning the pending
							// request.
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio102190.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;

							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Codes other than 1 to 3 do nothing here except clear the pending request.
			int ringtoneType = -1;
			switch (requestCode) {
			case 1:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				setAsSound(trackIndex, ringtoneType);
				break;
			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setAsSound(trackIndex, ringtoneType);
				break;
			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				setAsSound(trackIndex, ringtoneType);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved file if it is no older than maxAgeMillis. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and
	 * the second case triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.EltaLio.Audio102190.PlaylistManager.action.LOAD", null, this,
			Audio102190_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from lookup callbacks. The task and pending fields are cleared at once so a cancel or
	 * save no longer sees a running lookup. The dialog work is posted to the handler, where the
	 * progress dialog is removed and the info dialog shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(IDD_TRACK_INFO_PROGRESS);

					String lineFeed = System.getProperty("line.separator");
					String shoutcast = "";
					// The comparison with TrackMetadata.empty() is by reference, so only that
					// exact sentinel, or null, gives a title-only dialog with no listener
					// statistics.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += lineFeed + lineFeed + metadata.getSongTitle();
						}
						// A non-zero status selects the online string. Each statistic is then
						// added on its own line using the system line separator.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += lineFeed + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += lineFeed + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += lineFeed + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += lineFeed + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;

					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections for every lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog fills the
					// view only while it is true.
					showingTrackInfo = true;
					showDialog(IDD_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable with activeColor. Every other mode restores the
	 * plain shuffle icon and dims it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
			case SHUFFLE:
				color = activeColor;
				break;
			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service playlist. When the service copy
	 * already has the local order it is not reshuffled again, which keeps the list on screen and
	 * the play order aligned. The mode is saved as "PLAYLIST_MODE", and a toast appears only when
	 * a non-empty message is given; menu callers pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffleNeeded = true;
				if (playlist != null) {
					reshuffleNeeded = !servicePlaylist.hasSameOrder(playlist);
				}
				if (reshuffleNeeded) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in activeColor, and
	 * ALL_TRACKS the repeat icon in activeColor. The SRC_IN filter after the switch sets the final
	 * tint, so the primary-color filter set in ALL_TRACKS is replaced. An unknown mode returns
	 * early with the dimmed icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				indicator.setColorFilter(color);
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first so that playback follows the new mode, then the local copy and
	 * the indicator. The mode is saved as "REPEAT_MODE" so getRepeatMode returns it on later
	 * calls.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
								   DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// OK and Cancel share the same click listener, and dismissing the dialog goes to the
		// cancel listener instead.
		AlertDialog dlg = builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create();
		dlg.show();
	}

	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	/**
	 * The play state is forced to false unless the service holds this playlist, so another list
	 * playing in the background shows the play button here. Exactly one of the two buttons is
	 * visible after each call.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI, and for the URI recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Opens the system write-settings screen for this package after the user confirms.
	 * onActivityResult resumes the request when the screen closes. Declining or cancelling clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EltaLio"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands a newly loaded playlist to the service while trying to keep its place. If the service
	 * holds a list that neither equals the old local one nor matches the new one, nothing is
	 * handed over, so unrelated playback continues. Otherwise, when the service's current index
	 * does not point at its current item, the item is looked up in the new list, first by item and
	 * then by URI. Example: item X playing at index 2 and found at 4 in the new list makes 4 the
	 * new current index.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state so the rows show the right
				// play or pause status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	/**
	 * A textColor of -1 means the color is read from the toolbar theme; if that theme does not
	 * resolve, activeColor keeps its previous value. inactiveColor is a secondary color derived
	 * from the theme and activeColor, or equals activeColor. Both indicators are reset to
	 * inactiveColor here whatever the current modes are.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId), activeColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(activeColor);
		}

		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(activeColor);
		}
	}

	/**
	 * The checks run in order: storage mounted, a playlist present, a valid index, not a live
	 * stream, and phone service for the ringtone type only. Each failure shows its own long toast.
	 * On success SetRingtoneService receives the item, the playlist folder and the type, and
	 * reports back by broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast message = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG);
						message.show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast message = Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG);
						message.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast message = Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG);
			message.show();
		}
	}

	private static String getEventName() {
		return CONTENT_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Throws IllegalArgumentException for any value other than the ringtone, notification and
	 * alarm types, which are the only ones its callers pass.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int messageId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageId);
	}

	/**
	 * Publishes a playlist shell with this activity's name, modes and owner class as the manager's
	 * current playlist, then sends EXPAND with the resource array ids and SAVE_AFTER_EXPANDING
	 * set. Refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102190.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio102190_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102190/playlist_12";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio102190_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102190_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102190_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102190_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102190_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist on later calls, then restores
	 * the saved scroll row. With both the service and the playlist present, it applies the same
	 * auto-play rule as onServiceConnected, falling back to track 0 while refreshPending is set.
	 * Otherwise refreshPending stays set for onServiceConnected to act on.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102190));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!refreshPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * A fixed preferences name shared by any activity that uses it, unlike the per-activity
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. loadRepeatMode supplies OFF when the key is missing, so the
	 * playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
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

	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}
		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}
		return result;
	}

	/**
	 * Scrolls to the row index saved by saveListPosition; 0 is used when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int value = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(value);
			}
		}
	}

	/**
	 * Saves the first fully visible row. -1, meaning no row is fully visible, is stored as 0 so
	 * restoreListPosition always gets a valid index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int value = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (value == -1) {
				value = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", value);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Tests which playlist the service holds, not whether it is playing. It is true while the
	 * service holds this playlist in any state, including paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no special grant is needed, so it is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
			|| Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE blocks
	 * setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	/**
	 * When the menu is not built yet, progressRunning records the request so onCreateOptionsMenu
	 * can expand the refresh action later. The flag is also saved as
	 * "StartProgressWhenActionReady".
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Looks the seek bar up again on each call, because onStop drops the reference. If the service
	 * is missing or holds another playlist, every control is reset and the rows are redrawn.
	 * Otherwise the bar's max is set to the track duration and its progress to the current
	 * position, and polling starts while the service is playing. The title is replaced only when
	 * it is unset or still shows no_track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String text;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					int duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					} else {
						text = "0:00";
					}
					setTotalTimeText(text);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when this playlist is the one in the
						// service. The time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so that slot is set
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent =
			new Intent("com.EltaLio.Audio102190.PlaylistManager.action.SAVE", null, this,
				Audio102190_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio102190_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTrackTitle(String message) {
		statusText = message;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	/**
	 * Runs only once currentTimeView has been looked up. The view is left visible so a stop
	 * between blink ticks does not hide the time.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The item is looked up through the adapter, so with no adapter or no service nothing starts.
	 * Otherwise the playlist goes to the service with auto-play off, and a PLAY intent carries the
	 * index. titleView is nulled so the next title update looks the view up again. Playback binds
	 * through the same intent when not yet bound, and refreshes the controls directly when bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = adapter.getItem(index);
		}

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);

			startService(intent);

			titleView = null;

			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row click plays that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu group ids pick the action in onContextItemSelected and the item id carries the row
	 * position. Group 6 is track info, shown only for a non-null item; 1 to 3 set system sounds; 4
	 * shares. The ringtone entry also needs phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio102190_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen resumes the storage-permission step with the saved
	 * code and index if the grant now exists. Otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (!canWriteSettings()) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			} else {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestSoundPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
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

		// Prev and next command the service only while it holds this playlist. Otherwise they move
		// the local cursor and redraw the rows. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
		// back to OFF.
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, play asks the service for index 0.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id holds the track position set in onCreateItemContextMenu. Items with id -1
		// are passed to the superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
		// Each sound group goes through the write-settings grant first when it is missing, then
		// through the storage permission. The code 1, 2 or 3 is kept so the right sound type is
		// applied after the dialogs.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestSoundPermission(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestSoundPermission(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestSoundPermission(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;
		case 4:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						String shareText = describeItem(selectedItem);
						if (shareText.length() == 0) {
							// Used if the item description comes back empty; the app name is
							// inserted instead.
							shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Download, then play. A PLAY intent carrying the track index, playlist id, manager
		// prefix, title and a pending reload of the playlist file is wrapped as the download's
		// completion action. The bound cache service takes it directly; otherwise a DOWNLOAD
		// intent carries it.
		case 11: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentList = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					if (currentList != null) {
						playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentList.id);
					}
					playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
						Audio102190_PlaylistManager.getExtraPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.EltaLio.extra.TITLE", title);
					}

					Intent loadIntent = Audio102190_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
					playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					// Each call uses a fresh request code from IdGenerator. PendingIntent matching
					// ignores extras, so reusing a code would return an earlier intent carrying
					// that earlier intent's extras.
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, autoplayIntent);
						} else {
							Intent serviceIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		// Download only. The bound cache service is called directly, or, when it is not bound, a
		// DOWNLOAD intent with AUTOPLAY false is sent.
		case 12:
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
						intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.downloadFile(item.uri);
					}
				}
			}
			break;
		// Cancelling works only while the cache service is bound; there is no intent fallback
		// here.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when this row is the current track of the playlist the service
		// holds.
		case 16: {
			if (audioService != null && playlist != null) {
				boolean playingSameFile = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (playingSameFile) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}
		case 17: {
			if (audioService != null && playlist != null) {
				boolean playingSameFile = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (playingSameFile) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}
		// For the current track the service seeks to 0 as well. In both branches the cached item
		// size is reset to 0 and the rows are redrawn.
		case 18:
			if (audioService != null && playlist != null) {
				boolean playingSameFile = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (playingSameFile) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
						startService(intent);
					} else {
						audioCacheService.deleteItem(item.uri);
					}
				}
			}
			break;
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the matching
		// lookup task.
		case 6:
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					pendingItem = item;
					showDialog(IDD_TRACK_INFO_PROGRESS);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Saved state is restored before the playlist is chosen, because the load's maximum age
	 * depends on whether a track info dialog is being restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102190_activity_title);

		// The inflated id is NO_ID, so the controls root keeps the id its own layout gives it. If
		// inflation yields nothing, the stub is hidden.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View controlsView = controls.inflate();
			if (controlsView == null) {
				controls.setVisibility(View.GONE);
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

		ImageButton button;

		button = (ImageButton)findViewById(R.id.prev);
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				haveTrackInfo = true;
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

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// When the manager is idle, an expandable playlist is loaded from the saved file and the
		// refresh action is enabled. A fixed playlist is built straight from the resource arrays
		// and shown at once. While a load is already running, the activity waits for its
		// broadcast, and only a fresh start recomputes whether the list is expandable.
		if (!Audio102190_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102190_track_types, R.array.Audio102190_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. A max age of 0 is used while a
				// track info dialog is being restored.
				long maxAge = !this.showingTrackInfo && !haveTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio102190/playlist_12";
				builder = builder.fromResources(this, R.array.Audio102190_track_files,
					R.array.Audio102190_track_titles, R.array.Audio102190_track_descriptions,
					R.array.Audio102190_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio102190_track_types, R.array.Audio102190_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio102190_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Gives the controls theme-derived colors until onToolbarSwatchReady supplies a text
		// color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case IDD_TRACK_INFO: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(this.trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}

			case IDD_TRACK_INFO_PROGRESS: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and clears pendingItem, so
				// onSaveInstanceState does not restart it after recreation.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(IDD_TRACK_INFO_PROGRESS);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed. A progress request
		// that came before the menu existed is applied here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// The lookup task is cancelled and the blinker stopped so neither touches the activity
		// after it is destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// The shuffle items leave handled false, so the superclass also processes them. The repeat
		// items count as handled only when a playlist exists.
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast message = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			message.show();
			handled = true;
			break;
		}

		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// Prefers the service's now-playing text, unless it is the no_track string, followed by
		// the URI of a remote current item. Without a track in the service it describes the local
		// current item. An empty result falls back to the app name.
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String message = audioService.getNowPlayingText();
				if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, message);
					shareText = message;
				}

				AudioItem selectedItem = audioService.getCurrentItem();
				if (selectedItem != null && selectedItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += selectedItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					shareText = describeItem(selectedItem);
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(intent);

			handled = true;
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll row is saved on every pause so it can be restored when the list is rebuilt.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section, whether artist, album, year, trackInfoShoutcast or description, shows its
		// heading, divider and text only when its string is non-empty, and hides all three
		// otherwise. The description scroll offset is posted so it applies after the dialog has
		// been laid out.
		if (id == IDD_TRACK_INFO && showingTrackInfo && this.trackInfoView != null) {
			TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(title);
			}

			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			artistHeading = this.trackInfoView.findViewById(R.id.album_heading);
			artistLine = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			artistHeading = this.trackInfoView.findViewById(R.id.year_heading);
			artistLine = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			artistHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			artistLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			artistHeading = this.trackInfoView.findViewById(R.id.description_heading);
			artistLine = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == IDD_TRACK_INFO_PROGRESS && pendingItem != null) {
			// Live streams use Downloader unless their URI is recorded in lastBadHtml, in which
			// case empty metadata is shown at once. Assets open a file descriptor for
			// AssetInfoTask, and other items use StreamInfoTask. Every task reports back through
			// showTrackInfo.
			final AudioItem item = pendingItem;
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					this.pendingItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							showTrackInfo(item, metadata);
						}
					};
					Downloader downloader = new Downloader(listener);
					infoTask = downloader;
					downloader.execute(new String[] {item.uri});
				} else {
					this.showTrackInfo(item, TrackMetadata.empty());
				}
			} else {
				pendingItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo metadata) {
						showTrackInfo(item, metadata);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;

					try {
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							// Example: folder "music" with uri "a.mp3" opens asset "music/a.mp3";
							// an empty folder leaves the uri as it is.
							uri = folder + "/" + uri;
						}

						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
					}
				} else {
					StreamInfoTask streamTask = new StreamInfoTask(listener);
					infoTask = streamTask;
					streamTask.execute(new String[] {item.uri});
				}
			}
		} else if (id == IDD_TRACK_INFO_PROGRESS && handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(IDD_TRACK_INFO_PROGRESS);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current saved mode each time the menu opens;
		// ONE_TRACK and ALL_TRACKS map to their own items and any other mode to repeat-off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm and use the track index saved before
	 * the prompt. The pending request is cleared in every case, including codes forwarded to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's stored status decides the next step: EXPANDED
		// re-runs the expand, and SAVED reloads the file if it is under a day old.
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio102190_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);

		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds with a START intent unless a bind exists or is already pending. Each receiver is
		// registered only when its field is null, so repeated starts never register twice, and
		// onStop unregisters all three. The controls are refreshed from whatever service state is
		// already known.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102190.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio102190_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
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

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means none, and the controls background is left unchanged. The text color
		// is applied either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.EltaLio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the new playlist with the saved
	 * modes, sync it into the service and redraw. NOT_LOADED starts an expand. An ERROR broadcast
	 * whose status is ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced. It is true when the service has no
				// playlist or holds the outgoing local one, and then the new list is handed to the
				// service after syncing.
				boolean playing = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio102190_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved back straight away. The expanded branch does not
					// save, because its request already asked the manager to save after expanding.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			} else if ("com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio102190_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.EltaLio.Audio102190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.EltaLio.Audio102190.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for a status name that is
				// not a constant.
				String value = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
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
	 * Every broadcast is ignored while the service holds another playlist, so a different list's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				String data = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button with time at zero. Stopped
				// resets the bar and blanks a real title. Playing refreshes the whole bar,
				// restarting polling. Paused shows play and blinks the time. The rows are redrawn
				// afterwards in every case.
				switch (AudioService.PlayerState.valueOf(data)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar();

					updatePlayPauseButtons(false);
					stopBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. When the service is stopped and a real title is
				// showing, the title is blanked instead.
				String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
				&& "com.EltaLio.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title.
				String text = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Reconciles the cache records with the playlist off the main thread and returns a Boolean
	 * telling whether any record changed. owner supplies the playlist and both services it reads.
	 * A downloaded record counts as present only when onWifi is true, the file name is non-empty
	 * and the file exists. onPostExecute redraws the list when something changed and the task was
	 * not cancelled.
	 */
	final class PlaylistCacheSync extends AsyncTask {
		Audio102190 owner;

		@Override
		protected final Object doInBackground(Object[] object) {
			Playlist currentPlaylist = owner.playlist;
			boolean playlistChanged = false;
			if (currentPlaylist != null && owner.audioCacheService != null) {
				boolean onWifi = NetworkState.isWifi();
				boolean isOnline = NetworkState.isConnected();
				if (owner.audioService != null) {
					boolean playingSamePlaylist =
							owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem current = playingSamePlaylist
							? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					// The loop checks isCancelled on each pass, so cancelling from onStop ends it
					// early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean currentItem = item.matches(current);

							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A record flagged downloaded whose file check fails is
									// unflagged. A record in state DOWNLOADED but not flagged is
									// flagged if its file passes the check, or reset to NONE if it
									// fails.
									boolean fileExists = onWifi
											&& owner.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName))
											.exists();
									if (!fileExists) {
										owner.audioCacheService.setItemDownloaded(uri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = onWifi
											&& owner.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName))
											.exists();
									if (fileExists) {
										owner.audioCacheService.setItemDownloaded(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading while connected, except live
								// streams and non-downloadable items. PLAYING or STREAMING records
								// are marked STOPPED unless they belong to the service's current
								// item in this playlist.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!playingSamePlaylist || !currentItem)) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current item's record mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. In any other state the
							// record is left untouched.
							if (playingSamePlaylist && currentItem) {
								CacheItem.CacheState state;
								if (owner.audioService.isPlaying()) {
									state = owner.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setItemStatus(uri, state);
								playlistChanged = true;
							}
						}
					}
				} else {
					// With no audio service only the file checks run; playback states are not
					// touched.
					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (!owner.audioCacheService.hasItem(uri)) {
								continue;
							}
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean fileExists = onWifi
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									continue;
								}
								owner.audioCacheService.setItemDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean fileExists = onWifi
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									owner.audioCacheService.setItemDownloaded(uri, true);
								} else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							playlistChanged = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService audioCacheService = owner.audioCacheService;
			}

			return playlistChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean)result;
			if (!isCancelled() && playlistChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
