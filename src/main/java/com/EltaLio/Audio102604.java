/*
 * Shows a playlist of audio tracks and a control bar (seek bar, play/pause, previous/next, shuffle
 * and repeat) that follows a bound playback service. The playlist is built in one of two ways.
 * Sometimes it comes straight from four resource arrays. When it is expandable, a separate
 * playlist manager service loads or expands it and replies through local broadcasts; the activity
 * then adopts that playlist and gives it to the playback service. Receivers registered in onStart
 * and removed in onStop carry state, position and text updates. Context-menu actions set a track
 * as a sound through permission steps, share it, show track info through managed dialogs and
 * background tasks, or drive cache downloads. Shuffle and repeat modes are stored in shared
 * preferences and read from there first.
 */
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

public class Audio102604 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable asks it with
	 * this activity and the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentReachability =
			new AndromoActivity.ParentReachability();

	private int toolbarColor;
	private String currentTrackTitle;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text for the track info dialog. showTrackInfo fills them,
	 * onPrepareDialog reads them, and the instance state bundle saves and restores them so the
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched. It is set before showDialog(DIALOG_LOADING) and
	 * cleared when results arrive or loading is cancelled. It is saved as "GettingTrackInfo",
	 * which tells onCreate that a fetch was interrupted.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI in isNewBadHtml; a metadata download starts only when they
	 * differ. It is volatile, so a write made on another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to start the refresh spinner made before the options menu existed, so
	 * onCreateOptionsMenu can start it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; onCreate sets it true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be shown; it is saved in the bundle and cleared
	 * when the dialog is dismissed by OK or cancel.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest cacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int themeKey = -1;
	/**
	 * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (playlist position) wait
	 * for a permission answer; -1 in both means nothing is pending. They carry the request across
	 * the confirm dialogs, onActivityResult and onRequestPermissionsResult.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced in applyToolbarColor, which onCreate calls, so these starting values only matter if
	 * a theme yields nothing.
	 */
	private int primaryColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * serviceBinding keeps onStart from issuing a second bindService while one is still
	 * connecting; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Visibility that the next blink tick applies to the current time view.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
	 * onServiceConnected and refreshAdapter first sees both a playlist and a service uses it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio102604_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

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
		// Delegates to the shared static reachability helper.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the share text for an item. It starts with the title. Any non-empty album, artist and
	 * year follow in parentheses, joined by ", ". For a remote item the URI comes last. For
	 * example, title "Song" with no album, artist "Band" and year "1999" gives "Song (Band,
	 * 1999)". An item with no title uses only its URI. A null item still passes an empty string
	 * into the listening_to format.
	 */
	private String getListeningText(AudioItem item) {
		String trackDesc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The order is fixed: album, then artist, then year. The branches only decide
				// which piece comes first without a leading comma.
				if (hasAlbum || hasArtist || hasYear) {
					trackDesc = title + " (";
					if (hasAlbum) {
						trackDesc += album;
						if (hasArtist) {
							trackDesc += ", " + artist;
						}
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasArtist) {
						trackDesc += artist;
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasYear) {
						trackDesc += year;
					}
					trackDesc += ")";
				} else {
					trackDesc = title;
				}
				// The URI is appended only in the titled branch; the untitled branch already uses
				// the URI as the whole text.
				if (item.isRemote()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackDesc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDesc);
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions; neither outcome
	 * changes this activity's state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing is reported once the sound is set
			} else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
				// errors are not reported here
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's loaded
	 * playlist, carry over the current shuffle and repeat modes, merge in the playback service's
	 * position and rebind the adapter. LOADED also saves the file, refreshes the seek bar and
	 * restarts the pause blink. EXPANDED stops the refresh spinner. NOT_LOADED falls back to
	 * expanding from resources. An ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before this.playlist is replaced, so it compares the service's
				// playlist with the list shown until now. A service with no playlist counts as a
				// match.
				boolean playing = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playing = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				// Read before the swap because getShuffleMode and getRepeatMode can fall back to
				// this.playlist's own fields.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio102604_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistFile();
					// audioService is non-null here, because playing can only be true when the
					// service existed at the top of this branch.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused service on this playlist gets the blinking time display, as in
					// onServiceConnected.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved playlist, so the manager is asked to rebuild it from
				// the resource arrays.
				expandPlaylist();
			} else if ("com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playing = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio102604_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a playlist came back, so the spinner started by
				// expandPlaylist always ends on this broadcast.
				stopRefreshAnimation();
			} else if ("com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once the playlist is saved
			} else if ("com.EltaLio.Audio102604.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusValue = intent.getStringExtra(
						"com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// have.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					// Only ERROR_EXPANDING is acted on; other error statuses are ignored.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}

		/**
		 * Gives newPlaylist to the playback service while keeping the service's place. Both
		 * callers set this.playlist to newPlaylist first, so the isEqualTo test compares the
		 * service's list with the new one. If the service plays an unrelated list, it is left
		 * untouched. If it plays another version of the same list, its current track is carried
		 * over: by index when that index still points at the playing item, otherwise by finding
		 * the playing item, then its URI, in newPlaylist.
		 */
		private void mergeServicePlaylist(Playlist newPlaylist) {
			if (audioService != null && newPlaylist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					if (!servicePlaylist.isEqualTo(playlist)) {
						if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}
						// Example: the service's index is 4, but its item 4 is no longer what
						// getCurrentItem returns. The playing item is then looked up and found at
						// 7 in newPlaylist, so 7 becomes current.
						int currentTrackIndex = servicePlaylist.getCurrentIndex();
						if (currentTrackIndex == -1 || !AudioItem.areSame(
								servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
							AudioItem serviceTrack = audioService.getCurrentItem();
							if (serviceTrack != null) {
								currentTrackIndex = newPlaylist.indexOf(serviceTrack);
								if (currentTrackIndex == -1) {
									currentTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
								}
							} else {
								currentTrackIndex = -1;
							}
						}
						// An index of -1, or one outside the new list, leaves newPlaylist's own
						// current index as it is.
						if (newPlaylist.isValidIndex(currentTrackIndex)) {
							newPlaylist.setCurrentIndex(currentTrackIndex);
						}
					}
					// Copies the service's player state so saveListPosition stores the state the
					// service reports.
					newPlaylist.playerState = audioService.getState();
				}
				// Also reached when the service has no playlist yet, which hands it newPlaylist
				// directly.
				audioService.setPlaylist(newPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. Types 1, 2 and 3 map to the
	 * ringtone, notification and alarm RingtoneManager types. If permission is already granted, it
	 * acts at once and clears the pending pair. Otherwise it asks, first showing a rationale when
	 * the platform says to. The type is used as the request code so onRequestPermissionsResult can
	 * map it back.
	 */
	private void setSoundWithPermission(final int type, int index) {
		// Stored before the check, so the dialog callbacks and the permission result can find the
		// request.
		pendingType = type;
		pendingIndex = index;

		int permission = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case 1:
					setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			String denialRationale = getString(R.string.file_save_permission_request);
			showConfirmDialog(denialRationale, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio102604.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingType = -1;
					pendingIndex = -1;
				}
			});
		} else {
			ActivityCompat.requestPermissions(Audio102604.this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
	}

	/**
	 * Checks that storage is mounted, a playlist exists, the index is valid, the item is not a
	 * live stream, and, for ringtones, that the device has a phone radio. It then hands the item,
	 * the playlist folder and the RingtoneManager type to SetRingtoneService. Each failed check
	 * shows its own long toast and stops.
	 */
	private void setSoundFromItem(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A device without a phone radio can still take notification and alarm sounds;
					// only the ringtone type is refused.
					if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. The age limit in milliseconds is
	 * passed to the manager as it is, for example 1000*60*60*24 = 86,400,000 for one day. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent intent = new Intent("com.EltaLio.Audio102604.PlaylistManager.action.LOAD", null,
				this, Audio102604_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102604_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAge);
		startService(intent);
	}

	/**
	 * End point of every track info fetch. All view work is posted to the handler created with the
	 * activity, so callers on any thread are fine. It clears the task and pending item, removes
	 * the loading dialog, fills the dialog fields and shows the info dialog. Real metadata adds
	 * the stream's song title to the item title after a blank line, and builds a multi-line block
	 * of status, listener counts and bitrate. Otherwise only the item title is used.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING);
					String shoutcastInfo;
					// Both null and the shared empty instance count as having no metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// status 0 shows as offline and any other value as online. The
						// current-listeners line also carries the unique-listener count.
						shoutcastInfo = getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								separator +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) + separator +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) + separator +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are always cleared, so the dialog hides those
					// sections for every fetched item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so a freshly opened dialog starts at the top rather than at an earlier
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL never counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Applies playback service broadcasts to the control bar, but only while the service plays
	 * this activity's playlist. Broadcasts about any other playlist are dropped before the action
	 * is read further.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state string; the player type extra is
				// read but not used.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					// Stopped resets the bar, time and buttons. The title is blanked unless it
					// already shows the no-track text, so that text is never replaced by an empty
					// one.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the pause button and the service's now-playing text straight
					// away, before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					// Paused starts the blinking current time; every other state stops it through
					// resetTimeBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				// The list is redrawn on every state change so rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra gives 0. The value is used as the progress and, formatted,
					// as the current time text.
					int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text received while the
				// service is stopped is blanked, unless the title already reads no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do on a track change
			} else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (statusText != null) {
					setTrackTitle(statusText);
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
	 * Reconciles the cache service's records with disk and playback on a background thread. For
	 * each playlist item the cache knows: a record marked downloaded whose file is gone, or whose
	 * storage is unavailable, is unmarked. A DOWNLOADED record not yet marked is marked if its
	 * file exists, or else reset to NONE. With a playback service, QUEUED items download when
	 * connected, stale PLAYING or STREAMING records become STOPPED, and the current track gets
	 * STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be assigned before execute; doInBackground dereferences it straight away.
		 */
		Audio102604 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean notify = false;
			if (playlist != null && activity.audioCacheService != null) {
				// keepFiles false makes every downloaded record look missing, so storage being
				// unavailable unmarks them all.
				boolean keepFiles = NetworkState.isStorageAvailable();
				boolean allowDownload = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, matching against the empty item never affects
					// the result, because every use of isCurrentTrack is paired with
					// isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on each pass, so onStop's cancel ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								boolean fileExists;
								// Example: a record with downloaded true whose file was deleted is
								// set to downloaded false, and notify asks for a redraw.
								if (cacheItem.downloaded) {
									fileExists = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(key, false);
										notify = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									notify = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Downloads start only while connected and only for downloadable
								// items that are not live streams.
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Any PLAYING or STREAMING record that is not the current
									// track of the playing playlist is set to STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										notify = true;
									}
								}
							}
							// This sits outside the hasItem check, so the current track's status
							// is set whether or not the cache held a record for it.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									notify = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									notify = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the downloaded flags are reconciled; no
					// download starts and no playing state changes.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								boolean fileExists;
								if (cacheItem.downloaded) {
									fileExists = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(key, false);
										notify = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = keepFiles && activity.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									notify = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return notify;
		}

		@Override
		protected void onPostExecute(Boolean notify) {
			// The redraw is skipped after cancellation and when nothing changed.
			if (!isCancelled() && notify) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Once bound, the service is taken from the binder's serviceReference and may be null. If the
	 * service has no playlist or an empty one, this playlist is installed without autoplay. If it
	 * already holds the same playlist, the activity switches to the service's instance and points
	 * the adapter at it. A pending autoPlayTrack plays when the service is stopped, or paused on
	 * another playlist. Otherwise autoPlayFirst plays track 0.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			ServiceBinder binder = (ServiceBinder)baseBinder;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			// Runs before the playlist checks, so the bar shows the service's current track even
			// when no playlist has loaded yet.
			updateSeekBar();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					} else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					if (autoPlayTrack >= 0) {
						// A service paused on this same playlist is left alone, so returning to
						// the screen does not restart a paused track.
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
			// Indicators refresh even without a playlist, because the modes can come from
			// preferences or the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared "audio_cache.dat" file and given this
	 * activity's own cache file through mergeAndDelete. Disconnecting drops cacheRequest.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			ServiceBinder binder = (ServiceBinder)baseBinder;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio102604_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the view's visibility, and blinkOn holds what the next tick applies.
			// Ticks before setCurrentTime has found the view do nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the control bar, wires every control to onClick, sets up the list and restores
	 * dialog and UI state from the bundle. It then chooses how to get the playlist. If the manager
	 * is already loading, it waits for the manager's broadcast and restarts the spinner if the
	 * manager is expanding. If the resource playlist is expandable, it asks the manager to load
	 * the saved copy. Otherwise it builds the playlist from resource arrays and shows it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102604_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id from its own layout instead of being given
			// a new one.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeKey == -1) {
			themeKey = ThemeResolver.resolve(this);
		}

		boolean loadingTrackInfo = false;
		if (savedInstanceState != null) {
			// Keys must match those written in onSaveInstanceState, including the "LastBad7Html"
			// spelling.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track info fetch was cut off by recreation; it also
			// forces a fresh playlist load below.
			if (pendingItem != null) {
				loadingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			currentTrackTitle = savedInstanceState.getString("StatusText");
			if (currentTrackTitle != null) {
				setTrackTitle(currentTrackTitle);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives -1, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		boolean playlistProcessing = Audio102604_PlaylistManager.isLoading(this);
		if (!playlistProcessing) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102604_track_types, R.array.Audio102604_track_files);
			if (playlistExpandable) {
				// needRefreshAction keeps the refresh item in the menu. The age limit passed below
				// is 0 while track info is showing or loading, and otherwise 1000*60*60*24 =
				// 86,400,000 ms.
				needRefreshAction = true;
				// do not use cached playlist for refresh
				loadPlaylist((showingTrackInfo || loadingTrackInfo) ? 0 : 1000*60*60*24);
			} else {
				// Not expandable: the whole playlist comes from four parallel resource arrays and
				// is ready at once, with modes taken from preferences.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio102604/playlist_36";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
									R.array.Audio102604_track_files,
									R.array.Audio102604_track_titles,
									R.array.Audio102604_track_descriptions,
									R.array.Audio102604_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// Only on a first creation; a restored bundle already carried playlistExpandable and
			// needRefreshAction.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio102604_track_types, R.array.Audio102604_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio102604_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarColor derive the colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 * This gates both the ringtone menu item and setting a ringtone.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * statusBarColor -1 means no colour was supplied; otherwise it paints the control bar.
	 * toolbarColor is passed on as it is, so -1 again falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		if (statusBarColor != -1) {
			this.toolbarColor = statusBarColor;
			LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlLayout != null) {
				musicControlLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Ids for the managed dialogs created and filled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING = 3;

	/**
	 * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. Closing it by OK or cancel clears showingTrackInfo so it is not
	 * reopened after recreation. The loading dialog is indeterminate, and cancelling it cancels
	 * the running info task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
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
			case DIALOG_LOADING: {
				dialog = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog)dialog;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Acts only while a task is running; after showTrackInfo has cleared the
						// task, a cancel here changes nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Managed dialogs are prepared on every show, including the automatic re-show after
	 * recreation. So this fills the info dialog from the saved fields and starts the loading
	 * dialog's fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case(DIALOG_TRACK_INFO):
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							titleView.setText(getString(R.string.track_has_no_title));
						} else {
							titleView.setText(trackInfoTitle);
						}
					}
					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// A null or empty value hides the section's heading, divider line and text;
					// otherwise all three show with the text set. Album, year, stream and
					// description follow the same pattern.
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout, restoring the offset
								// saved in onSaveInstanceState.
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
				break;
			// Starts the fetch that matches pendingItem. A live stream downloads metadata unless
			// its URI equals lastBadHtml, in which case empty metadata is shown at once. An asset
			// is read through a file descriptor. Any other item goes to the stream info task.
			// Every path ends in showTrackInfo.
			case(DIALOG_LOADING):
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							TrackInfoListener callback = new TrackInfoListener() {
								@Override
								public void onTrackInfo(TrackInfo metadata) {
									showTrackInfo(item, metadata);
								}
							};
							Downloader task = new Downloader(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo metadata) {
								showTrackInfo(item, metadata);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									// Example: folder "audio" and URI "a.mp3" open the asset
									// "audio/a.mp3"; an empty folder leaves the URI alone.
									filename = folder + "/" + filename;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item there is nothing to load, so the loading dialog is
					// removed once this preparation returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_LOADING);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Looks first at the stored preference, then this playlist, then the service, then SEQUENTIAL.
	 * readShufflePref gives the stored name or SEQUENTIAL whenever preferences exist, so the later
	 * fallbacks apply only if getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readShufflePref();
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
	 * Same order as getShuffleMode, ending at OFF; a non-null preferences file always decides the
	 * mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatPref();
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

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * per-activity getPreferences file that saveListPosition uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode readShufflePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private Playlist.RepeatMode readRepeatPref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Binds the playback service unless it is already bound or binding, and registers three local
	 * receivers, each only while its field is null. onStop undoes all of them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START", null,
					this, AudioService.class);
			// Player type 0 is the value that onClick and the context menu also send.
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102604.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the current state straight away; before the service connects this leaves the bar
		// disabled until onServiceConnected calls it again.
		updateSeekBar();
	}

	/**
	 * Looks up the seek bar again on each call. When the service plays this playlist, it enables
	 * the bar and sets max to the duration. It restores the title if it is missing, shows position
	 * and duration (-1 shows as 0:00), starts the one-second progress loop while playing and
	 * installs the drag listener. In every other case it resets the bar, times, buttons and title
	 * to the idle no-track state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Max uses the service's duration units, the same units as getPosition and
					// seekTo.
					seekBar.setMax(audioService.getDuration());

					if (titleView == null ||
							currentTrackTitle == null ||
							currentTrackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// progressRunnable posts itself again each second while the service keeps
						// playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags (fromUser true) seek the service. Progress set from code does not
				// feed back into a seek.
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
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops blinking and leaves the time visible; it does nothing until setCurrentTime has found
	 * the view.
	 */
	private void resetTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The control bar code checks this, so a service playing any other playlist leaves this screen
	 * idle.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds and unregisters everything onStart set up, and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio102604_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Cleared so setTrackTitle and updateSeekBar look the views up again after a restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Negative positions are ignored; any other position goes straight to playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		final String eventName = getEventName();
		final String activityTypeName = getActivityTitleForAnalytics();
	}

	/**
	 * Group ids carry the action and item ids carry the playlist position: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share. onContextItemSelected switches on the group and reads the
	 * position back from the item id. Each sound entry appears only when its enabled flag is set,
	 * and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id. The item id is the playlist index, and -1 goes to the base
	 * class. Besides the menu groups built here it also handles groups 11–19, each commented
	 * below. Unknown groups fall through to the base class, and handled ones return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean changed;
		Intent intent = null;

		switch (item.getGroupId()) {
			case 1:
				// A sound needs write-settings first. Without it the user is sent to the system
				// screen, and onActivityResult continues the request.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4: {
				if (shareEnabled) {
					AudioItem audioItem = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String listeningText = getListeningText(audioItem);
							// The app name is used only if the formatted listening text came out
							// empty.
							if (listeningText.length() == 0) {
								String trackDescription = ThemeResolver.getAppName(this, themeKey);
								listeningText = getString(R.string.listening_to, trackDescription);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(Audio102604.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio102604.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						// Showing the loading dialog makes onPrepareDialog start the fetch for
						// this item.
						pendingItem = audioItem;
						showDialog(DIALOG_LOADING);
					}
				}
				break;
			}
			case 11: {
				AudioItem audioItem = null;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						// Group 11 downloads the track and plays it when done. It builds a PLAY
						// intent for this index and playlist, with an extra holding a pending
						// intent that has the manager reload the saved playlist. It wraps that in
						// a PendingIntent for the cache service. Live streams and items that
						// cannot be downloaded are skipped.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestId = IdGenerator.next();
							Playlist playlist = this.playlist;
							String trackTitle = audioItem.title;
							intent = new Intent("com.EltaLio.audio.action.PLAY", null,
									this, AudioService.class);
							intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
							intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								intent.putExtra("com.EltaLio.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
									Audio102604_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.EltaLio.extra.TITLE", trackTitle);
							}
							Intent managerIntent = Audio102604_PlaylistManager.createLoadIntent(
									this, "Audio102604_playlist.json");
							intent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this,
									requestId, intent, 0);

							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								} else {
									// Without a bound cache service, the same download request
									// goes as a started-service intent.
									intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.EltaLio.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
									intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(intent);
								}
								final String eventName = getEventName();
								final String activityTypeName = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			case 12: {
				AudioItem audioItem = null;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						// Group 12 only downloads, with autoplay off, under the same item checks
						// as group 11.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EltaLio.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13: {
				AudioItem audioItem = null;
				if (this.playlist != null && audioCacheService != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						// Group 13 cancels a download and needs a bound cache service; without one
						// nothing happens.
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				// Groups 14 and 15 both play the item at this index.
				playTrack(index);
				final String eventName = getEventName();
				final String activityTypeName = getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause (16) and stop (17) act only when the index is the current track of the
					// playlist the service is playing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null  && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				changed = false;
				if (audioService != null && playlist != null) {
					// Group 18 on the current track seeks to 0 and also zeroes the cached size. On
					// another track it only zeroes the cached size, which needs the cache service.
					// The list redraws only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						changed = true;
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Group 19 deletes the cached copy, directly or through a
							// started-service intent.
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Runtime write-settings approval exists only from API 23 (M); below that this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Stores the pending request and shows a rationale. OK opens the system write-settings screen
	 * for this package with request code 50. Cancel, the negative button or dismissing clears the
	 * pending pair.
	 */
	private void requestWriteSettings(final int type, int index) {
		pendingType = type;
		pendingIndex = index;

		String rationale = getString(R.string.write_settings_permission_request);
		showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EltaLio"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Code 50 returns from the write-settings screen. The result code is ignored and the
	 * permission is checked again directly. If it is granted and a request is still pending, the
	 * flow moves on to the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setSoundWithPermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1–3 are the sound types sent by setSoundWithPermission, and pendingIndex
	 * supplies the item. The pending pair is cleared afterwards for every code, including ones
	 * passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Play gives this playlist to the service and starts the play action at its current index, or
	 * 0 without a playlist. Previous and next go to the service when it plays this playlist;
	 * otherwise they only move this playlist's index and redraw. Shuffle toggles between its two
	 * modes. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each change with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						int index = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
						intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
						startService(intent);
						final String eventName = getEventName();
						final String activityTypeName = getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio102604.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio102604.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						String statusText = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, statusText);
					} else {
						String statusText = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, statusText);
					}
					break;
				}
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF: {
							String statusText = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, statusText);
							break;
						}
						case ONE_TRACK: {
							String statusText = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, statusText);
							break;
						}
						case ALL_TRACKS: {
							String statusText = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.RepeatMode.OFF, statusText);
							break;
						}
					}
					break;
			}
		}
	}

	/**
	 * Remembers the text even when the view is missing, so it is saved as "StatusText" and can be
	 * compared with the no-track string.
	 */
	private void setTrackTitle(String text) {
		currentTrackTitle = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The view is looked up once and kept; onStop does not clear it.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so refreshAdapter can scroll back to the same row later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For expandable playlists this reacts to what the manager did while the activity was stopped.
	 * EXPANDED triggers a new expand, and SAVED reloads the saved file with a one-day limit; any
	 * other status leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio102604_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads. The scroll offset comes from the live dialog and is written
	 * only while it is showing; otherwise it is left out and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", currentTrackTitle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running track info fetch and stops the blink timer before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Keeps or removes the share and refresh items. Keeping refreshMenuItem lets a spinner
	 * requested earlier (startProgressWhenReady) start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs before each menu display, checking the sub-menu items that match the current shuffle
	 * and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int shuffleModeID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
											? R.id.shuffle_mode_off
											: R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = subMenu.findItem(shuffleModeID);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeID = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeID = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = subMenu.findItem(repeatModeID);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle items set result false and so also reach the base class. Repeat items do so only
	 * when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// Saves the list position, then expands again from resources; the manager's reply
				// broadcast stops the spinner started here.
				saveListPosition();
				expandPlaylist();
				final String eventName = getEventName();
				final String activityTypeName = getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// Prefers the service's now-playing text, unless it is the no-track string,
				// followed by a remote item's URI. Next comes this playlist's current item, and
				// last the app name.
				String trackDescription = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDescription = getListeningText(playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0) {
					String shareThemeName = ThemeResolver.getAppName(this, themeKey);
					trackDescription = getString(R.string.listening_to, shareThemeName);
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(intent);
				break;
			default:
				result = false;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * SHUFFLE tints with primaryColor and keeps the current drawable. Every other mode resets the
	 * drawable and uses indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, shuffling each on SHUFFLE.
	 * The service's list is reshuffled only when hasSameOrder(playlist) is false, so a list
	 * already in this playlist's order is left as is. The mode is saved under PLAYLIST_MODE with a
	 * synchronous commit, and the optional text is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Sets the mode on the service and on this playlist, updates the indicator, saves it under
	 * REPEAT_MODE and toasts the optional text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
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
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * ONE_TRACK alone uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with
	 * primaryColor, and OFF with indicatorColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other type.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * If the menu is not built yet, the request is kept so onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is always cleared, so a spinner that was requested but never started is dropped.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Puts the current playlist in the manager's static slot before starting the save, because the
	 * intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.EltaLio.Audio102604.PlaylistManager.action.SAVE", null,
				this, Audio102604_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102604_playlist.json");
		Audio102604_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Puts a new playlist, built with name, source, modes and owner, into the manager's slot. It
	 * then asks the manager to fill it from the four resource arrays and save it afterwards. The
	 * answer is PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102604.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio102604_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio102604/playlist_36";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Playlist playlist = playlistBuilder.build();
		Audio102604_PlaylistManager.setLoadedPlaylist(playlist);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102604_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102604_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102604_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102604_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102604_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as its click and context menu listener,
	 * or else gives the existing adapter the playlist. It then restores the scroll position. When
	 * the service is connected it handles pending autoplay: autoPlayTrack, or else track 0 if
	 * autoPlayFirst is set, but only when the service is stopped or paused on another playlist.
	 * Both flags are cleared after use.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_audio102604));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean ready = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ready)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean ready = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ready)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in the per-activity preferences. With
	 * a playlist it also stores the player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Scrolls to the saved row; 0 when nothing was saved.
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
	 * Exactly one of play and pause is visible. Pause shows only while playing and only while the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Sets the index on this playlist first, then reads the item from the adapter. With an item
	 * and a service, it installs the playlist and starts the play action for that index. If the
	 * service is not bound yet, it binds with the same intent; otherwise it refreshes the seek
	 * bar. titleView is reset so the next title write looks it up again.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * With color -1, primaryColor becomes the toolbar theme's text colour when that theme
	 * attribute is set, and otherwise keeps its value. Any other colour is used directly.
	 * indicatorColor starts as primaryColor and becomes the theme's secondary colour for it when
	 * the theme exists. Then every control and time text is tinted.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themeGroup = ThemeUtils.createThemedContext(this, toolbarTheme);
				color = ThemeUtils.getTextColor(themeGroup);
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		indicatorColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themeGroup = ThemeUtils.createThemedContext(this, toolbarTheme);
			indicatorColor = ThemeUtils.getSecondaryColor(themeGroup, primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Reuses one Toast, so quick mode changes replace the text instead of queueing more toasts.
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
	 * OK and Cancel share one listener, which tells them apart by its button argument.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	// Whether the cached copy with the given file name exists on disk.
	private boolean isCachedFileAvailable(String fileName) {
		// False without a cache service or with a null or empty name; otherwise the cache service
		// supplies the path that is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Updates the position each second and posts itself again only while the service is playing,
	 * so the loop ends on pause or stop. An unknown position (-1) shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
}
