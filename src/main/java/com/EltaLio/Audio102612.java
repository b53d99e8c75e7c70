/*
 * An Android screen that shows one audio playlist as a list, plus a player bar with a seek bar,
 * elapsed and total time, a title, play/pause/prev/next buttons and shuffle/repeat toggles.
 * Playback commands go to AudioService as startService intents, and the screen reads the bound
 * service's state for display. The playlist is built directly from string-array resources or, when
 * expandable, loaded, expanded and saved by Audio102612_PlaylistManager, whose results come back
 * as local broadcasts and are then reconciled with the service's own playlist. Service broadcasts
 * drive the player bar, and a one-second runnable advances the seek bar while audio plays. A
 * per-track context menu opens a track-info dialog filled by background lookups, sets a track as
 * ringtone, notification or alarm sound after permission steps, shares it, and drives the download
 * cache. Binding and receiver registration happen in onStart and are undone in onStop, so any
 * service-dependent field may be null outside that window.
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
 * The activity is its own click listener for the player bar and its own item-click and
 * context-menu listener for PlaylistAdapter, so every callback works on the same playlist,
 * audioService and cacheService fields.
 */
public class Audio102612 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean autoResume = true;
	/**
	 * Shared by every instance; isParentReachable asks it, with the key "material", whether
	 * up-navigation has a reachable parent.
	 */
	private static ParentReachability navigationHelper = new ParentReachability();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy; it can be null at almost
	 * any point (before binding, after destruction), so each use below checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * When cacheService is null, the cache actions in onContextItemSelected fall back to
	 * startService intents aimed at AudioCacheService instead of direct calls.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background sync never outlives the visible screen.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's ScrollView; captured in onSaveInstanceState and
	 * re-applied in onPrepareDialog, and reset to 0 for every new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2: written by setStreamTrackInfo or the tag
	 * listener in onPrepareDialog, read by onPrepareDialog, and carried through recreation in the
	 * saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info lookup is running; saved as "GettingTrackInfo" so a recreated activity
	 * knows a lookup was pending and reloads the playlist without age limit.
	 */
	AudioItem pendingItem;
	/**
	 * The background task doing the lookup; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared as soon as a result is delivered.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A stream URI equal to this value skips the Downloader and gets empty metadata; volatile
	 * because it may be touched from worker threads. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it switches
	 * the screen to manager-driven loading and saving and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts once both a playlist and the service are present;
	 * onServiceConnected and refreshAdapter each consume it, whichever runs with both available
	 * first.
	 */
	private boolean autoPlayAfterLoad;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null before the menu exists or when the refresh action is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
	 * can start it later; also saved across recreation.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether the refresh action stays in the options menu; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; cleared by its OK and cancel handlers. If set at
	 * creation, the playlist is reloaded with a zero max age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest pendingCacheOp;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver and the share actions use it
	 * to get the app name for the fallback text.
	 */
	int siteId = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex carry one "set as sound" request (type 1, 2 or 3
	 * and a track index) across permission dialogs and the settings screen; -1 in both means
	 * nothing pending, and they are always reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused, so rapid shuffle or repeat toggles replace the shown
	 * text rather than queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Default tints for the player controls, replaced by applyThemeColors once the toolbar theme
	 * or swatch is known.
	 */
	private int playerColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	/**
	 * serviceBound tracks a live connection; bindPending stops onStart and playTrack from binding
	 * again while a bind is in flight. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean timeVisible = false;
	/**
	 * Created during construction on the main thread, so posted runnables run there; task
	 * callbacks use it to touch dialogs and views from background threads.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play
	 * request. It is consumed after one attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to AudioService; on connect it reconciles this screen's playlist with the
	 * service's and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and the service pulled from its reference; that
			// reference may yield null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Refreshes the player bar first so it reflects the service's state before the
			// playlist reconciliation below.
			updateSeekBar();
			// If the service is paused on this playlist, the elapsed time starts blinking, the
			// same as on a Paused broadcast.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// Three cases: a service with no playlist (null or empty) is handed ours without
			// auto-play; a service holding the same playlist becomes the source, and the adapter
			// is pointed at the service's instance so current index and state match; a service on
			// a different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// A pending auto-play starts only when the service is stopped, or paused on
				// another playlist, so a track already playing or paused here is not restarted.
				// The request is consumed whether or not it ran.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayAfterLoad = false;
				} else if (autoPlayAfterLoad) {
					playTrack(0);
					autoPlayAfterLoad = false;
				}
			}

			// The indicators come from the saved preferences first (see getShuffleMode), so they
			// show the user's last choice rather than the service's.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, points the cache service at the "audio_cache.dat" data file and calls
	 * mergeAndDelete with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio102612_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Any cache operation waiting on the connection is dropped with it.
			pendingCacheOp = null;
		}
	};
	/**
	 * Each tick flips the elapsed-time view between visible and invisible, making it blink while
	 * playback is paused; stopTimeBlink stops the timer and forces the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Reposts itself every 1000 ms through the seek bar only while the service reports playing, so
	 * pausing or stopping ends the loop; updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is shown as "0:00" rather than formatted.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one item. A non-empty title gets whichever of artist, album and year
	 * are non-empty, comma-separated in brackets; remote items then get a space and their URI.
	 * Example: title "Song", artist "A", empty album, year "2001" gives "Song (A, 2001)". Without
	 * a title, the URI alone is used; with neither, an empty description. The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String itemDescription = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String subtitle = audioItem.artist;
				String series = audioItem.album;
				String speaker = audioItem.year;
				boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
				boolean hasSeries = series != null && series.length() > 0;
				boolean hasSpeaker = speaker != null && speaker.length() > 0;
				// The nested branches only decide where commas go: a comma precedes every present
				// part except the first.
				if (hasSubtitle || hasSeries || hasSpeaker) {
					title = title + " (";
					if (hasSubtitle) {
						title = title + subtitle;
						if (hasSeries) {
							title = title + ", " + series;
						}
						if (hasSpeaker) {
							title = title + ", " + speaker;
						}
					} else {
						if (hasSeries) {
							title = title + series;
							if (hasSpeaker) {
								title = title + ", " + speaker;
							}
						} else if (hasSpeaker) {
							title = title + speaker;
						}
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				itemDescription = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					itemDescription = audioItem.uri;
				}
			}
		}
		// The description is passed as the format argument of the listening_to string resource.
		return getString(R.string.listening_to, itemDescription);
	}

	/**
	 * Records the request, then checks storage permission. If it is missing, either a rationale
	 * dialog runs first (OK requests the permission, anything else clears the pending request) or
	 * the permission is requested directly. The request code equals the type, which lets
	 * onRequestPermissionsResult map the answer back to a sound type. With permission already
	 * granted, the sound is set at once and the pending request cleared.
	 */
	private void requestSetSound(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// pendingRequestCode equals the type here, so the request
										// code matches the direct request below.
										ActivityCompat.requestPermissions(Audio102612.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
			// nothing but still clears the pending request.
			switch (type) {
				case 1: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist subject to the given
	 * maximum age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.EltaLio.Audio102612.PlaylistManager.action.LOAD", null,
				this, Audio102612_PlaylistManager.class);
		serviceIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102612_playlist.json");
		serviceIntent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Fills the dialog fields for a live stream. With real metadata (non-null and not the
	 * TrackMetadata.empty() instance), the title gains the current song after a blank line, and
	 * the stream block lists online status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. Otherwise only the item title is set and the stream block is empty.
	 * Artist, album and year are cleared so the dialog hides those rows.
	 */
	private void setStreamTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + newLine + newLine + metadata.getSongTitle()
					: audioItem.title;
			shoutcast =
					getString(
							metadata.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline)
							+ newLine
							+ getString(
							R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners)
							+ newLine
							+ getString(
							R.string.metadata_peak_listeners,
							metadata.peakListeners)
							+ newLine
							+ getString(
							R.string.metadata_max_listeners,
							metadata.maxListeners)
							+ newLine
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Can be called from a worker thread. The pending lookup state is cleared at once, while the
	 * dialog work is posted to the main thread: close progress dialog 3, fill the fields, reset
	 * scroll, open dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setStreamTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with playerColor to show it active; SEQUENTIAL and any other mode
	 * reset the icon and use the dimmer indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					color = playerColor;
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					color = indicatorColor;
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both this playlist and the service's copy. The service copy is
	 * reshuffled only when its order differs from ours or we have none, so when both refer to one
	 * already-shuffled list it is not shuffled twice. The mode is stored under "PLAYLIST_MODE"
	 * with a synchronous commit, and a toast shows only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))
				audioPlaylist.shuffle();
		}
		updateShuffleIndicator(mode);

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses indicatorColor; ALL_TRACKS and ONE_TRACK use playerColor, and ONE_TRACK swaps in
	 * the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					color = indicatorColor;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				// The second setColorFilter replaces the first, so the final tint is playerColor.
				case ALL_TRACKS:
					color = playerColor;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					color = playerColor;
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, repaints the indicator and stores it under
	 * "REPEAT_MODE", so getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one click listener, so callers tell OK from Cancel through the which
	 * argument; dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playMode is true and the service
	 * holds this playlist. Buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playMode) {
		boolean showPause = playMode && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a cache service or a file name; otherwise a disk check on the path the cache
	 * service gives. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Null never counts as different, so a null URI is treated like the last bad one.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request, then asks for consent. OK opens the system write-settings screen for
	 * this package with request code 50; onActivityResult picks the request up from there. Cancel
	 * or dismissal clears it.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.EltaLio"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist equals the current field, its current index is kept as
				// is. Otherwise it must be the same playlist by isSamePlaylist, or the method
				// returns and the service keeps its own.
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the item the service is
					// actually playing; otherwise the new list is searched by item and then by
					// URI. Example: the service reports index 3 but plays an item now at index 5
					// in the new list; the lookup yields 5.
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index not found (-1) is not applied, so the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the player state lets the list rows show the service's play or pause
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which simply adopts the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored.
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
	 * An argument of -1 means derive the player colour from the text colour of the toolbar theme;
	 * if no theme resolves, the current playerColor stays. indicatorColor starts as playerColor
	 * and becomes the theme's secondary colour when a theme exists. Main controls and time texts
	 * take playerColor; shuffle and repeat take indicatorColor, although updateShuffleIndicator
	 * and updateRepeatIndicator later retint those two by mode.
	 */
	private void applyThemeColors(int playerColor) {
		int toolbarTheme;

		if (playerColor == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(
					this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				playerColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				this.playerColor = playerColor;
			}
		} else {
			this.playerColor = playerColor;
		}

		indicatorColor = this.playerColor;
		toolbarTheme = ThemeUtils.resolveResourceId(
				this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.playerColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.playerColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.playerColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.playerColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.playerColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.playerColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.playerColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor,
					PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.playerColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone radio for ringtones only. Each failure shows a long toast naming the sound kind. On
	 * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
	 * and reports back by broadcast.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundLabel(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem =
					playlist.isValidIndex(trackIndex)
							? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(
									R.string.unable_to_set_live_stream,
									getSoundLabel(soundType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService()
						&& soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(serviceIntent);
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear it.
	 */
	private void setTotalTime(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	/**
	 * The index is used both on the playlist and on the adapter, so it must be an adapter
	 * position. The service gets the playlist and a play intent carrying that index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			serviceIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Dropping the cached title view makes updateSeekBar treat the title as unset and
			// replace it with the service's now-playing text.
			trackTitleView = null;
			// Without a connection, the same play intent binds the service and returns;
			// onServiceConnected then refreshes the player bar.
			if (!serviceBound) {
				bindPending = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTime(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are valid; anything else throws
	 * IllegalArgumentException, which setAsSound avoids by passing only those types.
	 */
	private String getSoundLabel(int type) {
		int label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}
		return getString(label);
	}

	private void setTrackTitle(String title) {
		// Stored even when the view is missing, so onSaveInstanceState can keep it and
		// updateSeekBar can compare it with the placeholder.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Registers an empty playlist shell (fixed name, automatic source, current shuffle and repeat
	 * modes, this class as owner) as the manager's current playlist, then asks the manager to fill
	 * it from the four resource arrays and save it afterwards. The outcome arrives as
	 * PLAYLIST_EXPANDED or ERROR; the refresh animation started here is stopped by either.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.EltaLio.Audio102612.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio102612_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio102612/playlist_44";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio102612_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		serviceIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio102612_track_files);
		serviceIntent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio102612_track_titles);
		serviceIntent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio102612_track_descriptions);
		serviceIntent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio102612_track_types);
		serviceIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102612_playlist.json");
		serviceIntent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll position.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio102612));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Same auto-play rule as onServiceConnected: play only when the service is stopped, or
		// paused on another playlist, and consume the request either way.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayAfterLoad = false;
			} else if (autoPlayAfterLoad) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayAfterLoad = false;
			}
		}
	}

	/**
	 * A named preference file holds the shuffle and repeat modes, while the scroll position uses
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Because getSavedRepeatMode defaults to OFF, the playlist and service fallbacks are reached
	 * only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			String repeatModeString = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			mode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			String modeString = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * Scrolls to the first fully visible row stored by saveScrollPosition, or row 0 if none was
	 * stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int firstItem = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}
	}

	/**
	 * When no row is completely visible, for example in an empty list, position -1 is saved as 0.
	 * The playlist's player state and current index are stored alongside.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whether or not audio is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) no runtime grant exists for writing system settings, so the
	 * answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Without a TelephonyManager the device is assumed to have a phone; otherwise PHONE_TYPE_NONE
	 * means no phone radio.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * With no refresh item yet, the request is remembered and replayed by onCreateOptionsMenu;
	 * with the item, its action view is expanded and the flag cleared.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	/**
	 * The seek bar is looked up again on each call, because onStop drops it.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service on this playlist, the bar is disabled and reset to "0:00", the
			// title shows the no-track placeholder, blinking stops and the list is redrawn.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when it was never set, the view was dropped, or it
				// shows the placeholder, so a title set by broadcasts is not overwritten.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				String timeString;
				if (totalTime != -1) {
					timeString = TimeFormatter.format(totalTime);
				} else {
					timeString = "0:00";
				}
				setTotalTime(timeString);

				// Starts the one-second progress loop only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// User drags seek only when the service plays this playlist, but the time label
			// follows the thumb in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// do nothing.
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// do nothing.
				}
			});
			// Chooses play or pause by whether the service is playing now.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist as the manager's current one and asks it to write the JSON
	 * file; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.EltaLio.Audio102612.PlaylistManager.action.SAVE", null,
				this, Audio102612_PlaylistManager.class);
		serviceIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102612_playlist.json");
		Audio102612_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * The view is forced visible so blinking never stops with the time hidden.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id the track index; onContextItemSelected
	 * decodes both. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// The track-info entry appears only when the item exists.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the check in setAsSound.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio102612_activity_title);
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. If writing is now allowed, the stored
	 * request re-enters requestSetSound, which may still have to ask for storage permission;
	 * otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and sends its current index (0 without a playlist).
	 * Pause and stop go straight to the service. Prev and next go to the service only when it
	 * holds this playlist; otherwise they just move this playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					serviceIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
				boolean shuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				if (shuffle) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id the action, as set in
	 * onCreateItemContextMenu; an item id of -1 is skipped, and unhandled groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 6: { // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Only the progress dialog is shown here; onPrepareDialog for dialog 3
							// reads pendingItem and starts the lookup.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				}
				case 1: // ringtone
					if (ringtoneEnabled) {
						// If the app may not write system settings, the user is first sent through
						// the write-settings screen, and the flow resumes in onActivityResult;
						// otherwise the storage-permission step follows directly.
						if (canWriteSettings()) {
							requestSetSound(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					handled = true;
					break;
				case 2: // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetSound(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					handled = true;
					break;
				case 3: // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetSound(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					handled = true;
					break;
				case 4: { // share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								// Falls back to the app name when the description is empty.
								if (text.length() == 0) {
									text = getString(
											R.string.listening_to,
											ThemeResolver.getAppName(this, siteId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				}
				// Downloads the item, then plays it through a PendingIntent. The play intent
				// carries the track index, player type 0, playlist id, manager action prefix,
				// optional title, and a nested PendingIntent to reload the saved playlist, so the
				// service can rebuild the list before playing.
				case 11: { // download, then play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the reload and play intents do not match each other or earlier ones
							// and get reused with stale extras.
							int requestCode = IdGenerator.next();
							Playlist audioPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent(
									"com.EltaLio.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
							if (audioPlaylist != null) {
								playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", audioPlaylist.id);
							}
							playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
									Audio102612_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.EltaLio.extra.TITLE", title);
							}
							Intent loadIntent = Audio102612_PlaylistManager.createLoadIntent(this, "Audio102612_playlist.json");
							playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											IdGenerator.next(),
											loadIntent,
											0));
							PendingIntent pendingIntent = PendingIntent.getService(
									this,
									requestCode,
									playIntent,
									0);
							if (pendingIntent != null) {
								// With a live cache connection the download is requested directly;
								// otherwise an AUTOPLAY download intent carrying the same
								// PendingIntent is sent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent serviceIntent = new Intent(
											"com.EltaLio.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									serviceIntent.putExtra("com.EltaLio.extra.FROM_URI",
											audioItem.uri);
									serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY",
											true);
									serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;
				}
				// Download without playing, with the same eligibility check: downloadable and not
				// a live stream.
				case 12: { // download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent serviceIntent = new Intent(
										"com.EltaLio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.EltaLio.extra.FROM_URI",
										audioItem.uri);
								serviceIntent.putExtra("com.EltaLio.extra.AUTOPLAY",
										false);
								startService(serviceIntent);
							} else {
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				}
				case 13: { // cancel cached item
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				}
				// Groups 14 and 15 both play the track.
				case 14:
				case 15: // play the track
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Pause and stop act only when the chosen row is the service's current track on
				// this playlist.
				case 16: { // pause the current track
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(serviceIntent);
					}
					handled = true;
					break;
				}
				case 17: { // stop the current track
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(serviceIntent);
					}
					handled = true;
					break;
				}
				// For the current track, the player seeks to 0 and the cached resume position is
				// reset; for any other track only the cached position is reset, which needs a
				// cache connection. The list is redrawn when something changed.
				case 18: { // rewind the track to the start
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
				// Deletes the downloaded file, directly or through an intent when the cache is not
				// connected.
				case 19: { // delete the downloaded file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent serviceIntent = new Intent(
										"com.EltaLio.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.EltaLio.extra.FROM_URI",
										audioItem.uri);
								startService(serviceIntent);
							} else {
								cacheService.deleteItem(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				}
			}
		}

		if (handled) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used by onStart and onStop to register and remove the broadcast receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102612_activity_title);

		// The stub is replaced by the music_controls layout before any player view is looked up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view must exist; later code calls getAdapter on it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (siteId == -1) {
			siteId = ThemeResolver.resolve(this);
		}
		boolean updateRequested = false;

		// Restores dialog, lookup and menu state saved by onSaveInstanceState, under the same
		// keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A pending lookup marks an update as requested, which forces a fresh playlist load
			// below.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				updateRequested = true;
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
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play after load is reset on every creation; only the AutoPlayTrack extra requests
		// playback.
		autoPlayAfterLoad = false;
		// If the manager is already loading or expanding, for example for an earlier instance, no
		// new request is made; the result reaches the receiver registered in onStart, and the
		// refresh animation is re-armed for an expansion.
		boolean loading = Audio102612_PlaylistManager.isLoadingOrExpanding(this);

		if (!loading) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio102612_track_types,
					R.array.Audio102612_track_files);

			// An expandable playlist is loaded from the saved file: max age 0 while the track-info
			// dialog or a lookup is pending, otherwise 86400000 ms (24 hours).
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || updateRequested
						? 0
						: 86400000L);
			} else {
				// A fixed playlist is built at once from the four resource arrays with the saved
				// modes; if the service binds later, onServiceConnected hands it over.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio102612/playlist_44";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(
						this,
						R.array.Audio102612_track_files,
						R.array.Audio102612_track_titles,
						R.array.Audio102612_track_descriptions,
						R.array.Audio102612_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// After recreation the expandable flag and refresh action come from the saved bundle
			// instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio102612_track_types,
						R.array.Audio102612_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio102612_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Derives colours from the theme now; onToolbarSwatchReady may recolour later.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog, whose view is kept in trackInfoView and filled
	 * in onPrepareDialog each time it is shown; 3 is the indeterminate "getting track info"
	 * progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info,
						null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			case 3: // getting track info
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes the
				// dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a
				// new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (shareActionEnabled) {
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

		// The refresh item is kept only for expandable playlists; an animation requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				startRefreshAnimation();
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

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling the lookup keeps its callback from posting dialog work to a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The blink timer is stopped so it no longer touches the time view.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int menuItemId = item.getItemId();
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (menuItemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			// Share text comes from the service's now-playing text when a track is loaded
			// (skipping the placeholder), plus the URI for remote items; else from the playlist's
			// current item via describeItem; else from the app name.
			case R.id.share:
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeItem(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(
							R.string.listening_to,
							ThemeResolver.getAppName(this, siteId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(intent);
				handled = true;
				break;
			// The shuffle entries leave handled false, so super.onOptionsItemSelected still runs
			// after the mode changes.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			// Repeat entries act only when a playlist exists; otherwise the selection falls
			// through to super.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first so the list can return to it when the
				// expanded playlist replaces the adapter's data.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here lets refreshAdapter return the list to the same row later.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Dialog 2 is filled only while showingTrackInfo is set and its view exists.
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					// An empty or missing title shows the track_has_no_title string.
					if (titleTextView != null) {
						titleTextView.setText(
								(trackInfoTitle == null || trackInfoTitle.length() == 0)
										? getString(R.string.track_has_no_title)
										: trackInfoTitle);
					}

					// Each optional section (artist, album, year, stream, description) shows its
					// heading, divider and text only for non-empty text, and hides all three
					// otherwise.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)
							trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					} else {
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

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)
							trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					} else {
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

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)
							trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					} else {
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

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)
							trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					} else {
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

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)
							trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog lays out; scrolling
							// earlier would have no content height to scroll in.
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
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
				}
				break;
			// Dialog 3 starts the lookup for pendingItem. Live streams use the Downloader unless
			// their URI matches lastBadHtml, in which case empty metadata is shown at once. Assets
			// are read from the APK and other items by StreamInfoTask; all paths end by posting
			// work to close dialog 3.
			case 3:
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isDifferentFromLastBad(audioItem.uri)) {
							pendingItem = audioItem;
							Downloader downloader = new Downloader(new TrackInfoListener() {
								@Override
								public void onTrackInfo(TrackInfo metadata) {
									showTrackInfo(audioItem, metadata);
								}
							});
							pendingTask = downloader;
							downloader.execute(audioItem.uri);
							return;
						}
						showTrackInfo(audioItem, TrackMetadata.empty());
						return;
					}
					pendingItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
								// A null result becomes an empty TrackInfo, so the dialog still
								// opens with blank fields.
								final TrackInfo tags = info != null ? info : new TrackInfo();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								// The listener may run off the main thread, so the dialog swap is
								// posted to the handler.
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = tags.getSongTitle();
										trackInfoAlbum = tags.album;
										trackInfoArtist = tags.artist;
										trackInfoYear = tags.year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						pendingTask = assetInfoTask;
						try {
							String assetFileName = audioItem.uri;
							// Asset names are relative to the playlist folder when one is set; for
							// example folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetFileName = folder + "/" + assetFileName;
							}
							AssetFileDescriptor fileDescriptor =
									getAssets().openFd(assetFileName);
							assetInfoTask.execute(fileDescriptor);
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup is abandoned and the
							// progress dialog is closed through the handler rather than while it
							// is still being prepared.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
						return;
					}
					StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
					pendingTask = streamInfoTask;
					streamInfoTask.execute(audioItem.uri);
				} else {
					// The dialog is shown again but there is no item to look up.
					if (handler != null) {
						// Without an item to look up, the progress dialog is removed on the next
						// main-thread turn.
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
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes; repeat defaults
	 * to the off entry for any mode other than ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId = shuffleMode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the sound type used by requestSetSound. An empty results array means
		// the request was cancelled, and that or a denial sets nothing.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int trackIndex = pendingTrackIndex;
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int trackIndex = pendingTrackIndex;
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int trackIndex = pendingTrackIndex;
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared for every result, including codes handled by super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, the manager's status decides: EXPANDED triggers a new expansion,
	 * SAVED a load with a 24-hour max age, and other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio102612_PlaylistManager.readStatus(this);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// A running lookup is saved so onCreate can force a fresh load.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's live scroll offset is read only while it is visible; otherwise the last
		// stored value is saved.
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
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service unless bound or already binding, registers the three local receivers once
	 * each, then refreshes the player bar; before the connection arrives that shows the reset
	 * state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Player type is reread on every start, so a changed preference takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent serviceIntent = new Intent(
					"com.EltaLio.audio.action.START",
					null,
					this,
					AudioService.class);
			serviceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102612.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Called last so the bar reflects whatever service and playlist are already known.
		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves the playlist unless the manager is already saving or expanding,
	 * cancels the cache sync, unbinds, and removes all three receivers so no broadcast reaches a
	 * stopped screen.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio102612_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A colour of -1 means no toolbar swatch, leaving the player bar background untouched; the
	 * player colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int playerColor) {
		if (color != -1) {
			LinearLayout musicControls;
			toolbarColor = color;
			musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(playerColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// ignore user leaving activity
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
	 * Handles the playlist manager's replies: loaded and expanded playlists replace the current
	 * one, a missing saved file triggers expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced: true when the service has no playlist
				// or holds the old one, so it should follow the new list.
				boolean currentTrackSet = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap and applied to the loaded playlist, so the user's
				// saved choice wins over what the file contains.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio102612_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Reconciles the service's current track with the new list before the adapter
					// shows it.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Re-saves at once so the stored file carries the applied modes.
					savePlaylist();

					if (currentTrackSet) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();

					// Restarts the pause blink if the service is paused on this playlist.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			} else if ("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentTrackSet = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio102612_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (currentTrackSet) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stopped even when no playlist arrived, so the spinner cannot stay on.
				stopRefreshAnimation();
			} else if ("com.EltaLio.Audio102612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			} else if ("com.EltaLio.Audio102612.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status text that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the player bar from AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so playback started
			// from another screen leaves this one untouched.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button and resets time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar may have been dropped by onStop, so it is looked up again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A real title is blanked on stop, while the placeholder is kept.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updateSeekBar restarts the one-second progress loop.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so rows show the new play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; a real text arriving while stopped is
				// blanked, keeping the title cleared after a stop.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the title line.
				String message = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with playback state, off
	 * the main thread; the result says whether anything changed so onPostExecute can redraw the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; the task reads the activity's playlist and both services
		 * through it.
		 */
		Audio102612 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// A cached file counts as present only when NetworkState.isConnected() is true and
				// the file exists.
				boolean reachable = NetworkState.isConnected();
				// Queued downloads start only when NetworkState.isWifi() is true.
				boolean online = NetworkState.isWifi();
				if (activity.audioService != null) {
					boolean currentTrackSet = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// When the service holds another playlist, an empty item stands in as the
					// current track so no row matches it.
					AudioItem currentTrackItem = currentTrackSet
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on each pass so onStop's cancel ends it early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean currentTrack = audioItem.matches(currentTrackItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A record marked downloaded whose file is gone loses that flag; a
								// DOWNLOADED state without the flag is promoted if the file
								// exists, or reset to NONE.
								if (cacheItem.downloaded) {
									boolean present = reachable
											&& activity.isCachedFilePresent(cacheItem.fileName);
									if (!present) {
										activity.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean present = reachable
											&& activity.isCachedFilePresent(cacheItem.fileName);
									if (present) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (online && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentTrackSet || !currentTrack)) {
									// Rows still marked playing or streaming that are not the
									// service's current track are set to STOPPED.
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged (continue)
							// otherwise.
							if (currentTrackSet && currentTrack) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are reconciled; records already
					// consistent are skipped with continue, so changed stays false for them.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean present = reachable
											&& activity.isCachedFilePresent(cacheItem.fileName);
									if (present) {
										continue;
									}
									activity.cacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean present = reachable
											&& activity.isCachedFilePresent(cacheItem.fileName);
									if (present) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {

			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task ran to completion, changed something, and the
			// recycler view exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
