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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.EltaLio.AudioService.PlayerState;
import com.EltaLio.CacheItem.CacheState;
import com.EltaLio.Playlist.AdvanceReason;
import com.EltaLio.Playlist.PlaylistBuilder;
import com.EltaLio.Playlist.PlaylistSource;
import com.EltaLio.Playlist.RepeatMode;
import com.EltaLio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Shows the tracks of one playlist with playback controls and per-track
 * actions (ringtone, sharing, caching and track info).
 */
public class Audio102665 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it and, once settings are writable, resumes the sound request still
	 * held in pendingRequestCode and pendingTrackIndex. It is separate from the codes 1 to 3,
	 * which double as storage permission request codes.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE = 50;
	private static boolean sAutoResume = true;
	/**
	 * One reachability checker shared by every instance through this static field;
	 * isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentReachability sParentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Background color for the controls bar, stored by onToolbarSwatchReady only when the swatch
	 * supplies a value other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
	 * restored with the instance state and compared with the no_track string to decide whether a
	 * stopped player should blank the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and dropped in onDestroy; most playback paths test
	 * it for null, so commands issued before binding completes are silently skipped.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null until cacheConnection connects; the cache menu actions fall back to start-service
	 * intents for AudioCacheService while it is null, and CacheSyncTask does nothing without it.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Every receiver here is registered on this local manager in onStart, so they only get
	 * broadcasts sent through LocalBroadcastManager inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog; saved in onSaveInstanceState, reapplied by a
	 * posted scrollTo in onPrepareDialog, and set to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	// These fields save what we last showed in the track info dialog, so we
	// can re-display the information after, for example, a configuration
	// change.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The AudioItem we are currently getting track metadata about.
	AudioItem pendingInfoItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; set to null as soon as its listener delivers a result.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by hasChangedHtml against a live stream's uri: a stream whose uri equals it gets no
	 * server fetch and shows empty server info at once. Saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track arrays call for expansion by the playlist manager; it decides
	 * between loading and building in onCreate, keeps the refresh action, and enables saving in
	 * onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both playlist and service are present; consumed in
	 * onServiceConnected or refreshTrackList and then cleared.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose action view shows expansion progress; null before the menu exists or when
	 * refresh is not offered.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made while refreshMenuItem was still null;
	 * onCreateOptionsMenu applies it, and hideRefreshAction clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
	 * with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible; cleared by its OK and cancel handlers,
	 * saved across recreation, and in onCreate it makes the saved playlist load with a max age of
	 * 0 instead of a day.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows; when it matches the service's playlist it is replaced by the
	 * service's instance, so both sides share one object and one current index.
	 */
	private Playlist playlist;
	private CacheRequest cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate resolves it once, and it feeds ThemeResolver.getAppName
	 * for the fallback share text.
	 */
	int themeId = -1;
	/**
	 * Sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, plus the
	 * track index; -1 in both means nothing is pending. Every decline, cancel and completion path
	 * sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * These start values are replaced by applyThemeColors, called at the end of onCreate and again
	 * from onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks; bindingInProgress stops onStart from binding
	 * again before the first onServiceConnected. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Gates for the context menu entries and for the matching actions in onContextItemSelected;
	 * all start true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
	 * from the menu.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Blink phase of the current time label, flipped on every blinker tick.
	 */
	private boolean currentTimeVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Reconciles this screen with the player when the service connects: it redraws the controls,
	 * adopts or hands over the playlist, then runs any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			// The binder exposes the service through serviceReference; the cast expects the bound
			// service to be an AudioService.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			// Drawn before the playlist is reconciled, so the controls reflect whatever the
			// service already holds.
			refreshPlaybackUi();

			// A track of this playlist that is already paused gets the same blinking time label a
			// Paused broadcast would give it.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == PlayerState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds this same playlist, so its instance is adopted
				// here and by the adapter; the service holds no tracks, so this playlist is handed
				// over; or it holds a different non-empty playlist, which is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Start position 0 and auto-play off, so binding alone never starts
						// playback.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// The requested track plays only if the service is stopped, or paused on another
				// playlist; a playing service is never interrupted. Example: started with
				// AutoPlayTrack 2 while the service is paused on this same playlist, nothing
				// plays, yet the request is still cleared so it is not retried.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Indicators are repainted last, after the playlist and service are in place.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag changes; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, selectFile with the shared cache file name runs before mergeAndDelete with this
	 * screen's own cache file name; on disconnect the cache observer is dropped together with the
	 * service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio102665_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible; the first tick hides
	 * it because currentTimeVisible starts false. stopTimeBlink stops the timer and forces the
	 * label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(currentTimeVisible ? View.VISIBLE
								: View.INVISIBLE);
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	/**
	 * Self-rescheduling seek bar update: each run reads the service position and posts itself
	 * again 1000 ms later only while the service is playing, so it dies out on pause or stop. A
	 * position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int ms = audioService.getPosition();
					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTimeText(TimeFormatter.format(ms));
					} else {
						seekBar.setProgress(ms);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/*
	 * Generates a text description of the track suitable for inclusion in a
	 * message.
	 */
	private String describeTrack(AudioItem trackInfo) {
		// Builds "title (artist, album, year)" from only the non-empty parts, appends the uri for
		// remote items, and uses the bare uri when there is no title. Example: title Song, artist
		// A, no album, year 1999 on a remote item gives "Song (A, 1999)", a space and the uri, all
		// wrapped in the listening_to string; a null item leaves an empty part inside that string.
		String trackDescription = "";

		if (trackInfo != null) {
			String trackTitle = trackInfo.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = trackInfo.artist;
				String trackAlbum = trackInfo.album;
				String trackYear = trackInfo.year;
				boolean hasArtist = trackArtist != null
						&& trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					trackDescription = trackTitle + " (";

					if (hasArtist) {
						trackDescription += trackArtist;
						if (hasAlbum) {
							trackDescription += ", " + trackAlbum;
						}
						if (hasYear) {
							trackDescription += ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackDescription += trackAlbum;
						if (hasYear) {
							trackDescription += ", " + trackYear;
						}
					} else if (hasYear) {
						trackDescription += trackYear;
					}

					trackDescription += ")";
				} else {
					trackDescription = trackTitle;
				}

				if (trackInfo.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += trackInfo.uri;
				}
			} else {
				String path = trackInfo.uri;
				if (path != null && path.length() > 0) {
					trackDescription = trackInfo.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Second permission step for setting a sound: stores the request, then shows a rationale
	 * dialog whose OK asks for storage access, or asks directly, or, when access is already
	 * granted, sets the sound at once. After an asynchronous request the result reaches
	 * onRequestPermissionsResult under the same code 1 to 3.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio102665.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}

		// With storage access granted, pendingRequestCode (just copied from requestCode) picks the
		// sound type; example: code 2 for track 5 calls setRingtoneForTrack(5, TYPE_NOTIFICATION).
		switch (pendingRequestCode) {
		case 1:
			setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		// Cleared here only on the synchronous path; the asynchronous paths are cleared by the
		// dialog handlers or by onRequestPermissionsResult.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing the max age in
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent(
				"com.EltaLio.Audio102665.PlaylistManager.action.LOAD", null, this,
				Audio102665_PlaylistManager.class);
		loadIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102665_playlist.json");
		loadIntent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	/*
	 * Fills the track info fields from the stream's server information.
	 */
	private void setShoutcastTrackInfo(AudioItem item, TrackMetadata info) {
		String shoutcastText;
		// Reference comparison with the empty sentinel: a null or sentinel result gives just the
		// item title and an empty server section. Otherwise a non-empty song title is appended
		// after a blank line, and the server section lists status, current and unique listeners,
		// peak, max and bitrate, one per line; status 0 counts as offline.
		if (info != null && info != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title
					+ lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Streams get no artist, album or year on this path, so those fields are blanked while the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog switch to the handler, so
	 * removing progress dialog 3 and showing info dialog 2 run on the thread that created the
	 * activity.
	 */
	private void showShoutcastInfo(final AudioItem item, final TrackMetadata info) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in the secondary color; SHUFFLE keeps the current
	 * icon and uses the primary color; any other value falls back to the plain icon in the
	 * secondary color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, persists it, and
	 * optionally toasts. This playlist is shuffled first, so when the service's playlist
	 * afterwards has the same order (for example when both fields point to one object),
	 * hasSameOrder is true and it is not shuffled a second time.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Saved under PLAYLIST_MODE with a synchronous commit; loadShuffleMode reads it back, so
		// this stored value takes precedence over the playlist and service values from then on.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// The indicator button passes a message; the options menu passes null, so menu changes
		// show no toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same scheme as the shuffle indicator, except ONE_TRACK swaps in the repeat-one icon; every
	 * mode other than OFF ends in the primary color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, while this playlist's field is written
	 * directly; preferences then keep it under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service
	 * holds this screen's playlist. Buttons are looked up lazily because the fields may still be
	 * null.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise checks
	 * the file at the path the cache service reports for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; null returns false.
	 */
	private boolean hasChangedHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/*
	 * Hands the given playlist to the service, keeping the service's current
	 * track selected if the new playlist contains it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a connected service or a new playlist nothing happens; when the service has no
		// playlist, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist equals this screen's, no index work is needed;
				// otherwise a playlist of another identity is left alone, and a reload of the same
				// playlist has the service's current track carried over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's index if it still points to the service's current item;
					// otherwise looks that item up in the new list, first as an item and then by
					// uri. Example: the service plays uri U at index 4 and the reloaded list has U
					// at 6, so index 6 is chosen.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							trackIndex = newPlaylist.indexOf(oldItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied so the new playlist reports the service's state
				// before it replaces the service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid track, not a live
	 * stream, and telephony for the ringtone type; each failure shows a long toast and stops.
	 * Success hands the item, folder and type to SetRingtoneService.
	 */
	private void setRingtoneForTrack(int track, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// We can't set a live stream as a ring tone.
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);
					setRingtoneIntent.putExtra(
							"com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra(
							"com.EltaLio.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setRingtoneIntent.putExtra(
							"com.EltaLio.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(setRingtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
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
	 * Receives the playlist manager's broadcasts: a loaded or expanded playlist replaces this
	 * screen's playlist, a missing saved file triggers an expansion, and an expansion error hides
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.EltaLio.Audio102665.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// It was loaded from file. Check if the service uses the
				// current playlist.
				boolean serviceUsesPlaylist = true;
				// Evaluated before the playlist is replaced: false without a service or when it
				// holds a different playlist, true when it holds this one or none. Because false
				// covers the null service, the later setPlaylist call never sees null.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceUsesPlaylist = false;
				}

				// NOTE: The previous playlist may have had a different
				// ShuffleMode and/or RepeatMode. Preserve those settings.
				RepeatMode mode = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();
				// The new playlist is read from the manager's static current playlist, not from
				// the broadcast intent.
				final Playlist newPlaylist = Audio102665_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;

					// Synced before the list is rebuilt so the service's current track is carried
					// into the new playlist.
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateModeIndicators();

					// Sends a SAVE for the loaded playlist; the expanded branch below has no such
					// call, and its EXPAND intent carries the SAVE_AFTER_EXPANDING extra instead.
					savePlaylist();

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Only the loaded branch redraws the playback controls and restarts the paused
					// blink.
					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == PlayerState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.EltaLio.Audio102665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// There isn't a saved file so expand the playlist.
				expandPlaylist();
			} else if ("com.EltaLio.Audio102665.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// It was expanded. Check if the service uses the current
				// playlist.
				boolean serviceUsesPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceUsesPlaylist = false;
				}

				// NOTE: The previous playlist may have had a different
				// ShuffleMode and/or RepeatMode. Preserve those settings.
				RepeatMode mode = getRepeatMode();
				ShuffleMode shuffle = getShuffleMode();
				final Playlist newPlaylist = Audio102665_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateModeIndicators();

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no playlist arrived, so the refresh progress always ends on
				// PLAYLIST_EXPANDED.
				hideRefreshAction();
			} else if ("com.EltaLio.Audio102665.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Ignore
			} else if ("com.EltaLio.Audio102665.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status text must match a PlaylistStatus constant name exactly, since valueOf
				// throws for anything else; only ERROR_EXPANDING has an effect.
				String statusString = intent
						.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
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
	 * Turns player broadcasts into UI updates: state changes drive the buttons, seek bar, time and
	 * blinking; position updates move the seek bar; text changes and errors go to the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react to broadcasts about the playlist shown here.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateString = intent
						.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// Preparing resets the progress and shows pause; Stopped resets it and shows play;
				// Playing redraws everything, which also restarts the progress updater; Paused
				// shows play and starts blinking.
				PlayerState state = PlayerState
						.valueOf(playerStateString);

				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop clears seekBar, so it may need looking up again here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopTimeBlink();

					// The title is blanked only when it shows something other than the no_track
					// text.
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();

					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so each row can reflect the new
				// playing state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int ms = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(ms);
					setCurrentTimeText(TimeFormatter.format(ms));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string; when the service is stopped and the
				// title shows anything else, the new text becomes an empty title. Example: stopped
				// with title "Song A" and new text "Song A" gives an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlayerState.Stopped) {
					if (statusText != null
							&& !statusText
							.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.EltaLio.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/*
	 * Gets the string representing the ringtone type.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int stringId;

		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Sets the primary and secondary control colors and paints the controls. A color of -1 means
	 * derive the primary from the toolbar theme's text color; with no toolbar theme the previous
	 * primary is kept. Secondary starts equal to primary and is derived from the theme when one
	 * exists.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this,
						toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}

		// Play, pause, previous, next, title and both time labels use the primary color; the
		// shuffle and repeat indicators use the secondary one, and their update methods may
		// repaint them later.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio102665_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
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
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sends the intent to save a playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.EltaLio.Audio102665.PlaylistManager.action.SAVE", null, this,
				Audio102665_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102665_playlist.json");
		// The manager's static current playlist is set before the SAVE intent starts, so the
		// manager has this playlist in hand when it handles the intent.
		Audio102665_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads the effective modes, stored preference first, and repaints both indicators.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the current index, 0 without a
	 * playlist. Previous and next go to the service only while it holds this playlist; otherwise
	 * they move this playlist's selection and redraw the rows. Shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				int position = playlist != null ? playlist
						.getCurrentIndex() : 0;
				playIntent.putExtra(
						"com.EltaLio.extra.TRACK_INDEX", position);
				playIntent.putExtra(
						"com.EltaLio.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id is the track index and the group id the action: 1 to 3 sound types, 4 share, 6
	 * info, 11 download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
	 * stop, 18 rewind, 19 delete the cached copy. Handled groups return true; others go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int track = item.getItemId();

		if (track != AdapterView.INVALID_POSITION) {
			switch (item.getGroupId()) {
			case 1:
				// Sound actions pass the write-settings check first, then the storage permission
				// step in setSoundWithPermission.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, track);
					} else {
						requestWriteSettingsPermission(1, track);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, track);
					} else {
						requestWriteSettingsPermission(2, track);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, track);
					} else {
						requestWriteSettingsPermission(3, track);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem selectedTrack = playlist
								.getItem(track);

						if (selectedTrack != null) {
							String trackDescription = describeTrack(selectedTrack);

							if (trackDescription.length() == 0) {
								// There is no description. Fall back to
								// the default name.
								trackDescription = getString(
										R.string.listening_to,
										ThemeResolver.getAppName(this,
												themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									trackDescription);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(track);
					if (trackInfo != null) {
						pendingInfoItem = trackInfo;
						// pendingInfoItem must be set before showDialog(3), because
						// onPrepareDialog reads it to start the fetch.
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(track);
					if (trackInfo != null && trackInfo.isDownloadable()
							&& !trackInfo.type.isLiveStream()) {
						// Construct the PendingIntents and pass them to the
						// download request.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String trackTitle = trackInfo.title;

						// The play intent names the track, playlist id, manager action prefix and
						// title, plus a PendingIntent for the manager's LOAD of the saved playlist
						// file.
						Intent intent = new Intent(
								"com.EltaLio.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.EltaLio.extra.TRACK_INDEX",
								track);
						intent.putExtra("com.EltaLio.extra.PLAYER_TYPE",
								0);
						if (playlist != null) {
							intent.putExtra(
									"com.EltaLio.extra.PLAYLIST_ID",
									playlist.id);
						}

						intent.putExtra(
								"com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
								Audio102665_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.EltaLio.extra.TITLE",
									trackTitle);
						}

						Intent loadIntent = Audio102665_PlaylistManager
								.createLoadIntent(this,
										"Audio102665_playlist.json");
						intent.putExtra(
								"com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(), loadIntent, 0));

						PendingIntent playIntent = PendingIntent
								.getService(this, requestCode, intent, 0);

						if (playIntent != null) {
							// With the cache service connected the download starts directly with
							// the play PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY
							// true carries it to the service.
							if (cacheService != null) {
								cacheService.download(trackInfo.uri,
										false, true, playIntent);
							} else {
								// The cache service is NOT running yet, so
								// enqueue the file to download via the
								// request. Set the playIntent to be sent
								// when the download request is actually
								// serviced.
								Intent requestIntent = new Intent(
										"com.EltaLio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								requestIntent.putExtra(
										"com.EltaLio.extra.FROM_URI",
										trackInfo.uri);
								requestIntent.putExtra(
										"com.EltaLio.extra.AUTOPLAY",
										true);
								requestIntent.putExtra(
										"com.EltaLio.extra.AUTOPLAY_INTENT",
										playIntent);
								startService(requestIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(track);
					if (trackInfo != null && trackInfo.isDownloadable()
							&& !trackInfo.type.isLiveStream()) {
						if (cacheService == null) {
							// The cache service is NOT running yet, so
							// enqueue the file to download via the request.
							Intent intent = new Intent(
									"com.EltaLio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.EltaLio.extra.FROM_URI",
									trackInfo.uri);
							intent.putExtra(
									"com.EltaLio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(trackInfo.uri);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem trackInfo = playlist.getItem(track);
					if (trackInfo != null) {
						cacheService.cancelDownload(trackInfo.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrackAt(track);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the track is the current one of the playlist the
			// service holds, and they turn auto-play off first.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(track)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(track)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// For the current track of the service's playlist the player seeks to 0 and the
			// cache's stored position resets; for any other track only the stored position resets,
			// which needs the cache service. Rows redraw only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(track)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPlaybackPosition(
									playlist.getUri(track), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(
								playlist.getUri(track), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = trackList
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(track);
					if (trackInfo != null) {
						if (cacheService == null) {
							// The cache service is NOT running so just
							// send the intent, and the service will start to
							// do the work for us.
							Intent intent = new Intent(
									"com.EltaLio.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.EltaLio.extra.FROM_URI",
									trackInfo.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(trackInfo.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102665_activity_title);

		// The controls layout is inflated into the stub; NO_ID as inflated id keeps the id the
		// layout itself declares.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedMediaView = viewStub.inflate();
			if (inflatedMediaView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility on every state change.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);

		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// The theme id is resolved only once, and is used for the fallback share text.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		// True when a metadata fetch was under way at save time; together with showingTrackInfo it
		// sets the load's max age below.
		boolean showingTrackUrlWithMetadata = false;

		// Restore saved settings.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState, including "LastBad7Html" and
			// "GettingTrackInfo".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			showingTrackUrlWithMetadata = pendingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Configure the initial playlist.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 when the extra is absent, meaning no auto-play; a non-negative value is played
			// once the playlist and service are both ready.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		if (!Audio102665_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the resource version of the playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio102665_track_types,
					R.array.Audio102665_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; accept any age when the track info
				// dialog is being restored.
				loadPlaylist(!showingTrackInfo && !showingTrackUrlWithMetadata ? 86400000L
						: 0L);
			} else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays, carrying the current modes and this class as owner, and shown at once.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Audio102665/playlist_128";

				PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio102665_track_files,
						R.array.Audio102665_track_titles,
						R.array.Audio102665_track_descriptions,
						R.array.Audio102665_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			// The playlist is already being loaded or expanded; it will
			// arrive through the playlist manager broadcasts.
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start; after recreation the saved values are kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio102665_track_types,
						R.array.Audio102665_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While an expansion is running, the refresh progress is shown again, or deferred
			// until the menu exists.
			if (Audio102665_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the primary color from the toolbar theme;
		// onToolbarSwatchReady may repaint later.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info; dialog 3 is the indeterminate progress dialog shown while
	 * metadata is fetched. Their contents are filled in onPrepareDialog, which runs on every
	 * showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							// Both OK and cancel clear showingTrackInfo so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling drops the running task and removes dialog 3, so the next
							// showDialog(3) builds a new instance.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingInfoItem = null;
								removeDialog(3);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	/**
	 * Share is pinned to the action bar or removed; refresh stays only when needRefreshAction is
	 * set, and a deferred progress request is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		final MenuItem shareMenuItem;

		if (shareActionEnabled) {
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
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

		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch, drops the service reference and stops the blink timer before the
	 * superclass tears down the activity.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	/**
	 * Negative indexes are ignored; others play through playTrackAt.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id the track, matching the decoding in
	 * onContextItemSelected. The info entry needs a non-null item, and the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int track) {
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// noinspection ResourceType
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				// noinspection ResourceType
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				// noinspection ResourceType
				menu.add(2, track, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				// noinspection ResourceType
				menu.add(3, track, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				// noinspection ResourceType
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Repeat items require a playlist; shuffle items do not, but they leave success false, so the
	 * superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean success = false;

		switch (menuItem.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.OFF;

				setRepeatMode(repeatMode, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ONE_TRACK;

				setRepeatMode(repeatMode, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;

				setRepeatMode(repeatMode, null);
				success = true;
			}
			break;
		case R.id.shuffle_mode_off:
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = ShuffleMode.SHUFFLE;

			setShuffleMode(shuffleMode, null);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			success = true;
			break;
		case R.id.refresh:
			// Save the position of the list so it remains in the same place
			// after the playlist gets reloaded.
			saveListPosition();

			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			success = true;
			break;
		case R.id.share:
			Intent shareIntent;
			AudioItem trackInfo;
			String trackDescription = "";

			// Prefers the service's now playing text, skipping the no_track text, and appends the
			// uri for remote items; without a service track it describes this playlist's current
			// item; an empty result falls back to the app name. Example: now playing "Song" on a
			// remote item gives the listening_to text for Song, a space and the uri.
			if (audioService != null
					&& audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();

				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to,
							nowPlaying);
				}

				// If this is a URL, append the URL after it.
				trackInfo = audioService.getCurrentItem();

				if (trackInfo != null && trackInfo.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += trackInfo.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackDescription = describeTrack(playlist.getCurrentItem());
			}

			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to,
						ThemeResolver.getAppName(this, themeId));
			}

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

			startActivity(shareIntent);
			success = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			success = true;
			break;
		default:
			break;
		}

		return success || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the list scroll position and current track so refreshTrackList can restore the
	 * position later.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Skipped unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}

			View headingView;
			View lineView;
			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText((trackInfoTitle != null && trackInfoTitle
						.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			// Each optional field (artist, album, year, server info, description) shows its
			// heading, divider line and text only when its value is non-empty; otherwise all three
			// are hidden.
			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);

			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text is laid out, then the
					// saved offset is applied.
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;
		case 3: {
			// Starts the fetch for pendingInfoItem. Live streams fetch server info unless their
			// uri equals lastBadHtml, in which case empty info is shown at once; assets are read
			// through an asset file descriptor; anything else is read from its uri.
			final AudioItem pendingItem = pendingInfoItem;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (hasChangedHtml(pendingItem.uri)) {
						pendingInfoItem = pendingItem;

						TrackInfoListener shoutcastListener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showShoutcastInfo(pendingItem, info);
							}
						};

						Downloader shoutcastTask = new Downloader(
								shoutcastListener);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { pendingItem.uri });
						break;
					}
					showShoutcastInfo(pendingItem, TrackMetadata.empty());
					break;
				}

				pendingInfoItem = pendingItem;

				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null result gives empty fields; the listener clears the task, removes
						// the progress dialog, stores the fields and shows dialog 2 with the
						// scroll reset.
						String title = info != null ? info.getSongTitle() : "", album = info != null ? info.album : "";
						String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
						trackInfoTitle = title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = pendingItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};

				if (pendingItem.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;

					try {
						String filePath = pendingItem.uri;
						// Asset paths get the playlist folder as prefix when it is non-empty;
						// example: folder "music" and uri "a.mp3" open "music/a.mp3".
						String folder = (playlist != null) ? playlist.folder : null;

						if (folder != null && !"".equals(folder)) {
							filePath = folder + "/" + filePath;
						}

						AssetFileDescriptor fd = getAssets().openFd(
								filePath);

						task.execute(new AssetFileDescriptor[] { fd });
					} catch (IOException e) {
						// A missing asset ends the fetch and closes the progress dialog through a
						// posted call.
						e.printStackTrace();

						infoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
					}
					break;
				}

				StreamInfoTask streamInfoTask = new StreamInfoTask(
						listener);
				infoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { pendingItem.uri });
				break;
			}

			// Without a pending item there is nothing to fetch, so the progress dialog is closed
			// by a call posted to run after this preparation returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items matching the effective modes each time the menu
	 * is shown; repeat values other than ONE_TRACK and ALL_TRACKS check OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int mode = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				menuItem = subMenu.findItem(mode);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int item = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					item = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					item = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				menuItem = subMenu.findItem(item);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission; a grant sets the sound for
		// pendingTrackIndex, while a denial or empty result does nothing.
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// Pending values are cleared for every result, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-read: status EXPANDED expands again, SAVED loads the
		// file with a 24 hour max age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio102665_PlaylistManager
					.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load from the file.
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keys here are read back in onCreate; the scroll offset is written only while the info
		// dialog shows, so otherwise onCreate reads its default of 0.
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start with a START intent; BIND_AUTO_CREATE creates the service if
		// needed, and onServiceConnected finishes the setup.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and clears it, so starts and stops stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter(
					"com.EltaLio.broadcast.STATE_CHANGED");
			audioIntentFilter
					.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.EltaLio.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.EltaLio.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.EltaLio.Audio102665.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102665.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102665.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

		// Draws the controls from whatever service reference is already held, before the new
		// binding completes.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the manager is already saving or
		// expanding it.
		if (playlistExpandable
				&& !Audio102665_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop syncing the cache.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding and clearing bindingInProgress lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so later setters look them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
			int controlColor) {
		// -1 means no toolbar color; the control color goes to applyThemeColors, where -1 again
		// means derive it from the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(controlColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/*
	 * Updates the cache state of every track of the playlist.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads the playlist, both services and the list through this reference, so it
		 * has to point at the activity before the task runs.
		 */
		Audio102665 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;

			// Needs both a playlist and a connected cache service; otherwise it reports no update.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean connected = NetworkState.isConnected();
				boolean autoDownload = NetworkState.isConnected();

				if (activity.audioService != null) {
					// isCurrentTrack below matters only together with playingThisPlaylist; when
					// another playlist plays, currentTrack is AudioItem.empty().
					boolean playingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = playingThisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String path = item.uri;
							boolean isCurrentTrack = item.matches(currentTrack);

							if (activity.cacheService.hasItem(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								// Download flag repairs: a flagged item loses the flag when
								// offline or when its file is gone; an unflagged item in
								// DOWNLOADED state gains the flag when online with the file
								// present, and otherwise drops to NONE.
								if (cacheItem.downloaded) {
									if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(path, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (connected && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(path, true);
									} else {
										activity.cacheService.setItemStatus(path, CacheState.NONE);
									}
									updated = true;
								}

								CacheState state = cacheItem.state;
								// While online, QUEUED items that are downloadable and not live
								// start downloading; a PLAYING or STREAMING item that is not the
								// current track of this playlist is set to STOPPED.
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentTrack)) {
									activity.cacheService.setItemStatus(path, CacheState.STOPPED);
									updated = true;
								}
							}

							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; any other player state leaves its status as it is.
							if (playingThisPlaylist && isCurrentTrack) {
								CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheState.STREAMING;
									} else {
										newState = CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(path, newState);
								updated = true;
							}
						}
					}
				} else {
					// Without the player only the download flags are repaired, by the same rules
					// as above.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.hasItem(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								if (cacheItem.downloaded) {
									if (connected && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(path, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (connected && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(path, true);
									} else {
										activity.cacheService.setItemStatus(path, CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}

			// True when any item changed, so onPostExecute knows to redraw.
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows on the main thread unless the task was cancelled or nothing changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Seeds the manager's current playlist with one built from only name, source, modes and owner,
	 * sends EXPAND with the four resource array ids, the file name and the save-after flag, and
	 * shows refresh progress; the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.EltaLio.Audio102665.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio102665_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Audio102665/playlist_128";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio102665_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio102665_track_files);
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio102665_track_titles);
		expandIntent.putExtra(
				"com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio102665_track_descriptions);
		expandIntent.putExtra(
				"com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio102665_track_types);
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102665_playlist.json");
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and always clears any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. Nothing happens when the seek bar is missing; with
	 * the service holding this playlist the bar, times and title follow the current track,
	 * otherwise everything resets to 0:00 and the no_track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached yet or it shows
					// nothing or the no_track text, so a newer text from a broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int ms = audioService.getPosition();
					String seconds;

					if (ms != -1) {
						seekBar.setProgress(ms);
						seconds = TimeFormatter.format(ms);
					} else {
						seekBar.setProgress(0);
						seconds = "0:00";
					}
					setCurrentTimeText(seconds);

					int total = audioService.getDuration();
					String totalTime;

					if (total != -1) {
						totalTime = TimeFormatter.format(total);
					} else {
						totalTime = "0:00";
					}

					setTotalTimeText(totalTime);

					// Starts the once-per-second updater only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}

				// Dragging seeks only while the service holds this playlist; the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Selects the track in this playlist first, so the service receives the right current index.
	 * Playback needs an adapter item at that index and a service reference.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList
				.getAdapter();
		AudioItem trackInfo = adapter != null ? adapter
				.getItem(trackIndex) : null;
		if (trackInfo != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.EltaLio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// The title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;
			// If not bound yet, binds with the same play intent and lets onServiceConnected
			// redraw; otherwise redraws now.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * statusText changes even when the view is missing, and that value is what gets saved with the
	 * instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops only when the time label exists, and then forces it visible so a stop mid-blink cannot
	 * leave it hidden.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True whenever the service holds the same playlist, in any player state, including paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position. A pending auto-play runs only when the service is stopped, or paused on
	 * another playlist; && binds before ||, so a service paused on this playlist is left alone.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio102665));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused()
								&& !playingCurrentPlaylist) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean playingCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused()
								&& !playingCurrentPlaylist) {
					playTrackAt(0);
				}
			} else {
				// Without a pending request nothing more is done.
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Preferences file for the shuffle and repeat modes, separate from the activity-private
	 * preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.EltaLio.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; since loadRepeatMode falls back to OFF for a missing key, the
	 * playlist and service values are consulted only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and the final
	 * fallback.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * valueOf requires the stored text to be an exact RepeatMode constant name.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String serializedValue = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(serializedValue);
		}
		return repeatMode;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String serializedShuffleMode = prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(serializedShuffleMode);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first completely visible row, 0 when none is; also stores the playlist's player
	 * state and current index when a playlist exists, with a synchronous commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState",
								playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so it returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System
				.canWrite(this) : true;
	}

	/**
	 * First permission step: stores the request and, on OK, opens the system screen for managing
	 * write settings for the package in the URI; the result comes to onActivityResult under
	 * SET_RINGTONE_REQUEST_CODE. Decline or cancel clears the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent requestIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							requestIntent.setData(Uri
									.parse("package:com.EltaLio"));
							startActivityForResult(requestIntent,
									SET_RINGTONE_REQUEST_CODE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button id.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reuses a single Toast, updating its text before each show; empty or null messages are
	 * ignored.
	 */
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
	 * Assumes telephony when no TelephonyManager is returned; false only for PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		boolean hasCellularData = true;

		if (tm != null) {
			hasCellularData = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasCellularData;
	}

	/**
	 * After the write-settings screen returns, a request with both pending values set goes on to
	 * the storage step; if settings are still not writable it is dropped. The superclass always
	 * sees the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SET_RINGTONE_REQUEST_CODE:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
						&& pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
