/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, using started-service intents for commands and local broadcasts for feedback. On
 * start it binds the service and registers three receivers: audio-service broadcasts update the
 * seek bar, time labels, title and play/pause buttons, and playlist-manager broadcasts replace the
 * activity's playlist and push it into the service. The playlist is either built directly from
 * resource arrays or loaded and expanded by the playlist manager service, which reads and writes a
 * JSON file. Context menus and dialogs handle track info, sharing, cache downloads and setting a
 * track as a ringtone, notification or alarm sound once write-settings and storage permissions are
 * granted. Shuffle and repeat modes go to a named preferences file, and list scroll position goes
 * to the activity's own preferences.
 */
package com.EltaLio;

import android.Manifest;
import android.app.AlarmManager;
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

import com.EltaLio.CacheItem.CacheState;
import com.EltaLio.Playlist.RepeatMode;
import com.EltaLio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that acts as click listener for the control buttons and as item-click and context-menu
 * listener for its PlaylistAdapter; the fields declared at the end hold the service references,
 * cached views and saved dialog state that its callbacks share.
 */
public class Audio102630 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	@Override
	public final void onItemClick(int position) {
		// Negative positions are dropped before any state changes, so playTrackAt only receives
		// zero or positive rows.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The menu is built only for rows the playlist reports as valid, so every item added
		// carries a usable position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Each entry stores the row position as its item id and the action as its group
				// id; onContextItemSelected reads both back, and group 6 means track info.
				menu.add(6, position, 0, com.EltaLio.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.EltaLio.R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio, because setAsSound refuses ringtones
			// on devices without one.
			if (ringtoneEnabled && hasCellularNetwork()) {
				menu.add(1, position, 0, com.EltaLio.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, com.EltaLio.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, com.EltaLio.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, com.EltaLio.R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Builds "title (album, artist, year)" and leaves out empty parts; for example title "Song",
	 * no album, artist "Ann", year "1999" gives "Song (Ann, 1999)". A null or empty title falls
	 * back to the URI alone, and the result is always wrapped in the listening_to format string,
	 * even when the description is empty.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				description = item.title;
				// The parentheses are added only when at least one of album, artist or year is
				// present, so a bare title gets no empty "()".
				if (haveAlbum || haveArtist || haveYear) {
					description += " (";
					if (haveAlbum) {
						description += album;
						if (haveArtist) {
							description += ", " + artist;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else {
						if (haveArtist) {
							description += artist;
							if (haveYear) {
								description += ", " + year;
							}
						} else {
							if (haveYear) {
								description += year;
							}
						}
					}
					description += ")";
				}
				// Remote items also carry their URI, separated by a space from the title part.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		return getString(com.EltaLio.R.string.listening_to, description);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			return;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			} else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Handles playlist-manager results: LOADED and EXPANDED install the manager's current playlist
	 * and push it to the service, NOT_LOADED falls back to expanding from resources, and an ERROR
	 * with ERROR_EXPANDING status stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.EltaLio.Audio102630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean savedPlaying = false;
				// Modes come from getShuffleMode and getRepeatMode, which prefer saved
				// preferences, so the loaded playlist takes the user's last choice rather than
				// whatever the file stored.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio102630_PlaylistManager.getCurrentPlaylist();

				// This test runs before the field is replaced, because it must compare the
				// service's list with the old playlist; after the swap it would be comparing
				// against the new one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio102630.this.playlist))) {
					savedPlaying = true;
				}
				if (playlist != null) {
					Audio102630.this.playlist = playlist;
					Audio102630.this.playlist.repeatMode = repeatMode;
					Audio102630.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist keeps the service's current track selected in the new
					// list before the view is rebuilt from it.
					syncServicePlaylist(Audio102630.this.playlist);
					setupPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back here, while an expanded one is not,
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (savedPlaying) {
						// When the service was idle or holding this activity's list, it is handed
						// the new playlist and starts from position 0.
						audioService.setPlaylist(Audio102630.this.playlist);
						audioService.startPosition = 0;
					}
					updateNowPlayingUi();
					// A track that was paused on this playlist before the reload resumes blinking
					// its time label.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.EltaLio.Audio102630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No usable saved file was found, so the list is rebuilt from the resource
					// arrays, and expandPlaylist also starts the refresh spinner.
					expandPlaylist();
			} else if ("com.EltaLio.Audio102630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean savedPlaying = false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio102630_PlaylistManager.getCurrentPlaylist();
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio102630.this.playlist))) {
					savedPlaying = true;
				}
				if (playlist != null) {
					Audio102630.this.playlist = playlist;
					Audio102630.this.playlist.repeatMode = repeatMode;
					Audio102630.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio102630.this.playlist);
					setupPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (savedPlaying) {
						audioService.setPlaylist(Audio102630.this.playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshSpinner();
			} else if ("com.EltaLio.Audio102630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.EltaLio.Audio102630.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException if the status string is not a
					// PlaylistStatus constant name.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
			return;
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist playlist) {
		// Nothing happens unless both the service and the new playlist exist; a service with no
		// playlist skips the index search and simply receives the new one.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list is not equal to the activity's, it must at least be the
				// same playlist for the index to be carried over; a different playlist ends the
				// sync and leaves the service untouched.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is the item
					// the service reports as current; for example, if index 3 now holds another
					// track, the current item is searched for in the new list, first by identity
					// and then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem pqi = audioService.getCurrentItem();

						if (pqi != null) {
							index = playlist.indexOf(pqi);
							if (index == -1) {
								index = playlist.indexOfUri(pqi.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, meaning the track was not found, leaves the new playlist's
					// own current index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist records the service's player state before the service receives
				// it.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles audio-service broadcasts, but only while the service holds the same playlist as this
	 * activity; broadcasts for any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String text;
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is null or is not a PlayerState constant name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
				// Preparing already shows the pause button and zeroes the seek bar and time label,
				// so the controls switch before playback actually starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// The seek bar field is cleared in onStop, so it may need to be looked up
					// again here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(com.EltaLio.R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is blanked unless it already shows the no-track text,
					// which stays visible.
					if (statusText != null
							&& !statusText.equals(getString(com.EltaLio.R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// While paused, the blink timer toggles the current-time label.
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change so the playlist view reflects the
				// new player state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra uses the same unit as the seek bar maximum, which
					// updateNowPlayingUi sets from getDuration.
					int seekPos = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no-track text; while the service is stopped, any
				// other title is blanked, as in the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(com.EltaLio.R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(com.EltaLio.R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the title field and stay there until the next title
				// update.
				text = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
			return;
		}
	}

	/**
	 * Dispatches context-menu picks: the item id is the row position set by
	 * onCreateItemContextMenu and the group id selects the action. Handled groups return true, and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = -1;

		if ((position = item.getItemId()) != -1) {
			int groupId = item.getGroupId();

			// Track info stores the item and opens dialog 3, whose onPrepareDialog starts the
			// metadata fetch.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem pqi = playlist.getItem(position);

					if (pqi != null) {
						pendingTrackItem = pqi;
						showDialog(3);
					}
				}
				return true;
			}
			switch (groupId) {
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					String message = null;
					// -1 marks "no error message", so a toast is shown only when a specific error
					// string was chosen.
					int errorMessage = -1;
					if (playlist == null) {
						errorMessage = com.EltaLio.R.string.error_no_playlist;
					} else {
						AudioItem pqi = playlist.getItem(position);
						if (pqi != null) {
							String description = describeTrack(pqi);
							// If the description is empty, the app name is shared in the
							// listening_to sentence instead.
							if (description.length() == 0) {
								description = getString(
										com.EltaLio.R.string.listening_to,
										ThemeResolver.getAppName(
												this,
												themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							errorMessage = com.EltaLio.R.string.error_could_not_get_selected_item;
						}
					}
					if (intent == null) {
						if (errorMessage != -1) {
							message = getString(errorMessage);
							Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);

							t.show();
						}
					} else {
						startActivity(intent);
					}
				}
				break;
			case 1:
				// Ringtone, notification and alarm all follow the same two-step route: first
				// write-settings approval, then storage permission. When settings cannot be
				// written yet, requestWriteSettings opens the system screen and onActivityResult
				// resumes with requestStorageForSound.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageForSound(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageForSound(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageForSound(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 18:
				// Group 18 resets the cached size of the row's URI to 0; if that row is the
				// service's current track, playback also seeks to the start with autoplay turned
				// off.
				if (audioService != null && playlist != null) {
					boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = sameAsPlaying ? playlist.isCurrentIndex(position)
							: false;
					boolean updateUi = false;

					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
						}
						updateUi = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
						updateUi = true;
					}
					if (updateUi) {
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 13:
				// Group 13 cancels an in-progress download of the row's URI, but only while the
				// cache service is bound.
				if (playlist != null && cacheService != null) {
					AudioItem pqi = playlist.getItem(position);
					if (pqi != null) {
						cacheService.cancelDownload(pqi.uri);
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem pqi = playlist.getItem(position);
					// Group 12 downloads without autoplay; live streams and non-downloadable items
					// are skipped, and when the cache service is not bound, the same request goes
					// out as a started-service intent.
					if (pqi != null && pqi.isDownloadable() && !pqi.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(pqi.uri);
						} else {
							Intent intent = new Intent(
									"com.EltaLio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.EltaLio.extra.FROM_URI",
									pqi.uri);
							intent.putExtra("com.EltaLio.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem pqi = playlist.getItem(position);
					if (pqi != null && pqi.isDownloadable()) {
						if (!pqi.type.isLiveStream()) {
							// Download-then-play builds a PLAY intent for the audio service and
							// wraps it in a PendingIntent that the cache service fires when the
							// download finishes.
							int startId = IdGenerator.next();
							Playlist pl = playlist;
							String title = pqi.title;
							Intent intent = new Intent(
									"com.EltaLio.audio.action.PLAY", null, this,
									AudioService.class);

							intent.putExtra("com.EltaLio.extra.TRACK_INDEX",
									position);
							intent.putExtra("com.EltaLio.extra.PLAYER_TYPE",
									0);
							if (pl != null) {
								intent.putExtra("com.EltaLio.extra.PLAYLIST_ID",
										pl.id);
							}
							intent.putExtra(
									"com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
									Audio102630_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.EltaLio.extra.TITLE", title);
							}
							Intent loadIntent = Audio102630_PlaylistManager
									.createLoadIntent(
											this,
											"Audio102630_playlist.json");
							// Each PendingIntent gets its own request code from IdGenerator, so
							// separate requests are not merged into one existing PendingIntent.
							intent.putExtra(
									"com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent
									.getService(this, startId, intent, 0);
							// The autoplay intent goes either to the bound cache service or, if it
							// is not bound, as an extra of a DOWNLOAD intent.
							if (autoPlayIntent != null) {
								if (cacheService != null) {
									cacheService.download(pqi.uri, false,
											true, autoPlayIntent);
								} else {
									intent = new Intent(
											"com.EltaLio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.EltaLio.extra.FROM_URI",
											pqi.uri);
									intent.putExtra(
											"com.EltaLio.extra.AUTOPLAY",
											true);
									intent.putExtra(
											"com.EltaLio.extra.AUTOPLAY_INTENT",
											autoPlayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(
										this,
										com.EltaLio.R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 19:
				// Group 19 deletes the cached copy of the row's URI, either through the bound
				// service or through a DELETE intent.
				if (playlist != null) {
					AudioItem pqi = playlist.getItem(position);
					if (pqi != null) {
						if (cacheService != null) {
							cacheService.deleteItem(pqi.uri);
						} else {
							Intent intent = new Intent(
									"com.EltaLio.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.EltaLio.extra.FROM_URI",
									pqi.uri);
							startService(intent);
						}
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the row, as a plain item click does.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 17:
				// Groups 17 and 16 stop or pause only when the row is the current track of the
				// service's playlist; otherwise they do nothing.
				if (audioService != null && playlist != null) {
					boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = sameAsPlaying ? playlist.isCurrentIndex(position)
							: false;

					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 16:
				if (audioService != null && playlist != null) {
					boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying = sameAsPlaying ? playlist.isCurrentIndex(position)
							: false;

					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the options menu, then removes or adjusts the share and refresh items to match
		// the activity's flags.
		MenuInflater menuInflater = this.getMenuInflater();

		menuInflater.inflate(com.EltaLio.R.menu.audio_list_options_menu, menu);
		// When showShareAction is set, share is always shown as a toolbar icon; otherwise the item
		// is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(com.EltaLio.R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(com.EltaLio.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.EltaLio.R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.EltaLio.R.id.refresh);
			// progressWhenReady records a spinner request made before the menu existed, and the
			// spinner starts now that the refresh item is available.
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.EltaLio.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays true for items fully handled here; any item that ends false also goes to
		// the superclass.
		boolean handled = true;

		switch (item.getItemId()) {
		case com.EltaLio.R.id.refresh:
			// The scroll position is saved first, so setupPlaylistView can restore the same row
			// after the expanded playlist arrives.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case com.EltaLio.R.id.share:
			String description = "";
			Intent intent = null;

			// Share prefers the service's now-playing text plus the URI of a remote track, then
			// describeTrack of the playlist's current item, and finally the app name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText
								.equals(getString(com.EltaLio.R.string.no_track))) {
					description = getString(
							com.EltaLio.R.string.listening_to,
							nowPlayingText);
				}
				AudioItem pqi = audioService.getCurrentItem();
				if (pqi != null && pqi.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += pqi.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				description = getString(
						com.EltaLio.R.string.listening_to,
						ThemeResolver.getAppName(this, themeId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			break;
		case com.EltaLio.R.id.goto_current_track:
			Toast.makeText(
					this,
					com.EltaLio.R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case com.EltaLio.R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case com.EltaLio.R.id.repeat_mode_off:
			// Repeat items need a playlist; without one they fall through to the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case com.EltaLio.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case com.EltaLio.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case com.EltaLio.R.id.shuffle_mode_off:
			// Shuffle items are applied but still reported as unhandled, so the superclass
			// receives them as well.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case com.EltaLio.R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		default:
			handled = false;
			break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the current shuffle and repeat modes before the
		// menu is shown.
		MenuItem shuffleModeMenu = menu.findItem(com.EltaLio.R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? com.EltaLio.R.id.shuffle_mode_off
						: com.EltaLio.R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(com.EltaLio.R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// The repeat-off entry is the default tick when the mode is OFF or any unmatched
				// value.
				int id = com.EltaLio.R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					break;
				case ONE_TRACK:
					id = com.EltaLio.R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = com.EltaLio.R.id.repeat_mode_all;
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Clears the pending-fetch state, then on the UI handler closes progress dialog 3, fills the
	 * trackInfo fields and opens dialog 2; onPrepareDialog copies those fields into the dialog
	 * view.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
		metadataTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio102630.this.removeDialog(3);
					// Listener statistics are built only when real metadata arrived; the empty()
					// sentinel is compared by identity.
					if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						String shoutcastText;

						// A song title from the metadata is placed under the item title, separated
						// by two line breaks.
						if (trackInfo.getSongTitle().length() > 0) {
							Audio102630.this.trackInfoTitle = item.title
									+ nl + nl + trackInfo.getSongTitle();
						} else {
							Audio102630.this.trackInfoTitle = item.title;
						}
						// A nonzero status selects the online text, and zero selects the offline
						// text.
						shoutcastText =        Audio102630.this.getString(trackInfo.status != 0 ? com.EltaLio.R.string.metadata_status_online
								: com.EltaLio.R.string.metadata_status_offline);
						shoutcastText = shoutcastText + nl;
						shoutcastText = shoutcastText
								+ Audio102630.this.getString(
										com.EltaLio.R.string.metadata_current_listeners,
										Integer.valueOf(trackInfo.currentListeners),
										Integer.valueOf(trackInfo.uniqueListeners));
						shoutcastText = shoutcastText + nl;
						shoutcastText = shoutcastText
								+ Audio102630.this.getString(
										com.EltaLio.R.string.metadata_peak_listeners,
										Integer.valueOf(trackInfo.peakListeners));
						shoutcastText = shoutcastText + nl;
						shoutcastText = shoutcastText
								+ Audio102630.this.getString(
										com.EltaLio.R.string.metadata_max_listeners,
										Integer.valueOf(trackInfo.maxListeners));
						shoutcastText = shoutcastText + nl;
						shoutcastText = shoutcastText
								+ Audio102630.this.getString(
										com.EltaLio.R.string.metadata_bitrate,
										Integer.valueOf(trackInfo.bitrate));
						Audio102630.this.trackInfoShoutcast = shoutcastText;
					} else {
						Audio102630.this.trackInfoTitle = item.title;
						Audio102630.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so those sections are hidden
					// in the dialog.
					Audio102630.this.trackInfoArtist = "";
					Audio102630.this.trackInfoAlbum = "";
					Audio102630.this.trackInfoYear = "";
					Audio102630.this.trackInfoDescription = item.description;
					Audio102630.this.trackInfoScrollY = 0;
					Audio102630.this.showingTrackInfo = true;
					Audio102630.this.showDialog(2);
					Audio102630.this.isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: the active tint when shuffling, and the shuffle icon with the
	 * inactive tint when sequential or for any other value.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(com.EltaLio.R.id.indicator_shuffle);
		if (indicator != null) {
			int color = inactiveTint;
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator
						.setImageDrawable(getResources()
								.getDrawable(
										com.EltaLio.R.drawable.ic_shuffle_black_24dp));
				color = inactiveTint;
				break;
			case SHUFFLE:
				color = activeTint;
				break;
			default:
				indicator
						.setImageDrawable(getResources()
								.getDrawable(
										com.EltaLio.R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(
						inactiveTint,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, redraws the
	 * indicator, stores the mode under PLAYLIST_MODE and shows an optional toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Choosing SHUFFLE reorders the list at once; SEQUENTIAL only changes the flag here.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's copy is reshuffled only when its order does not already match the
				// activity's list, which was just shuffled above.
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
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK uses the repeat-one icon
	 * with the active tint, and ALL_TRACKS uses the plain icon with the active tint; done stays
	 * false only for an unmatched value.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(com.EltaLio.R.id.indicator_repeat);
		if (repeatView != null) {
			boolean done = false;
			int color = inactiveTint;
			switch (repeatMode) {
			case OFF:
				repeatView
						.setImageDrawable(getResources()
								.getDrawable(
										com.EltaLio.R.drawable.ic_repeat_black_24dp));
				color = inactiveTint;
				done = true;
				break;
			case ONE_TRACK:
				repeatView
						.setImageDrawable(getResources()
								.getDrawable(
										com.EltaLio.R.drawable.ic_repeat_one_black_24dp));
				color = activeTint;
				done = true;
				break;
			case ALL_TRACKS:
				repeatView
						.setImageDrawable(getResources()
								.getDrawable(
										com.EltaLio.R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(
						ThemeUtils.resolveColor(this,
								com.EltaLio.R.attr.colorPrimary));
				color = activeTint;
				done = true;
				break;
			default:
				break;
			}
			if (!done) {
				repeatView
						.setImageDrawable(getResources()
								.getDrawable(
										com.EltaLio.R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(
						inactiveTint,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Pushes the mode to the service and the playlist, redraws the indicator, stores it under
	 * REPEAT_MODE and shows an optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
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
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * Both buttons share one listener, which tells OK from Cancel by the which argument;
	 * dismissing the dialog calls cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The request code (1 ringtone, 2 notification, 3 alarm) and row are kept in fields so the
	 * permission callback can finish the job; the same code is used as the permission request
	 * code, so onRequestPermissionsResult maps it back to a sound type.
	 */
	private void requestStorageForSound(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system wants an explanation first, a dialog is shown, and only OK goes on
			// to the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(com.EltaLio.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio102630.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or cancelling clears the pending request so a
									// later result cannot act on it.
									pendingRequestCode = -1;
									pendingTrackPosition = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already granted, so the sound is set at once and the pending state is
			// cleared.
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Returns true only for a non-null string that differs from lastErrorHtml; for example, with
	 * lastErrorHtml null, any non-null URI gives true.
	 */
	private boolean isNewErrorHtml(String html) {
		return (html != null && !html.equals(lastErrorHtml));
	}

	/**
	 * Stores the pending request, then on OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles on return.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;
		showPermissionDialog(getString(com.EltaLio.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.EltaLio"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				}
		);
	}

	/**
	 * Shows exactly one of play and pause: pause only when playback was reported and the service
	 * holds this playlist, so playback of another playlist leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.EltaLio.R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.EltaLio.R.id.pause);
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
	 * Reuses one Toast, creating it on first use and updating its text each time; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (trackToast == null) {
				trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (trackToast != null) {
				trackToast.setText(message);
				trackToast.show();
			}
		}

	}

	/**
	 * Looks up the total-time view lazily and caches it, and ignores the call if the layout has no
	 * such view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.EltaLio.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	/**
	 * A title colour of -1 means the active tint comes from the toolbar theme's text colour; the
	 * inactive tint is the theme's secondary colour derived from it, and both keep their previous
	 * values if no toolbar theme resolves.
	 */
	private void applyThemeColors(int toolbarTitleColor) {
		int toolbarTheme = 0;

		if (toolbarTitleColor == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(
					this,
					com.EltaLio.R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getTextColor(
						ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeTint = toolbarTitleColor;
		}
		inactiveTint = activeTint;
		toolbarTheme = ThemeUtils.resolveResourceId(this,
				com.EltaLio.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(
					ThemeUtils.createThemedContext(this, toolbarTheme),
					activeTint);
		}

		ImageView iv = (ImageView) findViewById(com.EltaLio.R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(com.EltaLio.R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(com.EltaLio.R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeTint);
		}
		tv = (TextView) findViewById(com.EltaLio.R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeTint);
		}
		iv = (ImageView) findViewById(com.EltaLio.R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(com.EltaLio.R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; their indicator methods switch to the
		// active tint when a mode is on.
		iv = (ImageView) findViewById(com.EltaLio.R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(com.EltaLio.R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(com.EltaLio.R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeTint);
		}
	}

	/**
	 * Refuses when external storage is not mounted, there is no playlist, the row is invalid, the
	 * item is a live stream, or a ringtone is requested on a device without a phone radio;
	 * otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			String message = null;
			int duration = Toast.LENGTH_LONG;
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist
						.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						message = getString(
								com.EltaLio.R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, duration).show();
					} else if (!hasCellularNetwork()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						message = getString(
								com.EltaLio.R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, duration).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.EltaLio.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.EltaLio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.EltaLio.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					message = getString(com.EltaLio.R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, duration).show();
				}
			} else {
				message = getString(com.EltaLio.R.string.error_no_playlist);
				Toast.makeText(this, message, duration).show();
			}
		} else {
			String message = getString(
					com.EltaLio.R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Looks up the current-time view lazily and caches it, which also gives stopBlinking and the
	 * blink timer their view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.EltaLio.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrackAt(int position) {

		// The playlist's current index is moved even if the adapter then returns no item for this
		// row and nothing is played.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter)this.playlistView.getAdapter());
		AudioItem item = (adapter != null)? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				// The service is given the activity's playlist before the play intent, so
				// TRACK_INDEX refers to this list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next setTrackTitle look the view up
				// again.
				trackTitleView = null;
				// If the service is not bound yet, the play intent is also used to bind it; the UI
				// is then refreshed from onServiceConnected instead of here.
				if (!serviceBound) {
					bindingInProgress = true;

					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}


	/**
	 * Returns "audio_event", the lower-cased type name with a suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = com.EltaLio.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = com.EltaLio.R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = com.EltaLio.R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}



	/**
	 * Request code 50 returns from the write-settings screen: if settings can now be written and a
	 * request is pending, the storage step continues; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1) {
						if (pendingTrackPosition != -1) {
							requestStorageForSound(pendingRequestCode, pendingTrackPosition);
						}
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Codes 1 to 3 set the matching sound type when the first result is a grant; an empty result
	 * array, as when the request is interrupted, does nothing. The pending request is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}



	/**
	 * statusText records the text even if no title view exists, and other methods compare it
	 * against the no-track string.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.EltaLio.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Installs an empty playlist with the same name as the one built in onCreate as the manager's
	 * current playlist, then asks the manager to fill it from the four resource arrays and save it
	 * to the JSON file; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102630.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio102630_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		Playlist playlist;

		pb.name = "Audio102630/playlist_72";

		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClassName = getClass().getName();
		playlist = pb.build();
		Audio102630_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
				com.EltaLio.R.array.Audio102630_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
				com.EltaLio.R.array.Audio102630_track_titles);
		intent.putExtra(
				"com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.EltaLio.R.array.Audio102630_track_descriptions);
		intent.putExtra(
				"com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.EltaLio.R.array.Audio102630_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102630_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}
	/**
	 * The first call creates the adapter with this activity as its click and context-menu
	 * listener; later calls only swap in the new playlist.
	 */
	private void setupPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					com.EltaLio.R.layout.audio_list_row_audio102630));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// A requested auto-play track starts only when the service is stopped, or paused on
			// another playlist, so it never interrupts this playlist; the request is then
			// consumed.
			if (autoPlayTrack >= 0) {
				boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
					playTrackAt(0);
				}
			} else {
				// With no auto-play track and no pending refresh, nothing more is needed.
				return;
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Modes live in this named preferences file, while scroll position and player state use the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; loadShuffleMode returns SEQUENTIAL for a missing key, so the
	 * playlist, service and default fallbacks apply only when getPrefs yields null.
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
	 * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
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

	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws if the stored string is not a RepeatMode constant name.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return mode;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Scrolls to the saved row, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, as in an empty list, and is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The player state and current index are saved too; the index is -1 when the
					// playlist has no current track.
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
	 * True when both exist and the service's playlist is the same playlist; this does not mean
	 * audio is currently playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			playing = playlist.isSamePlaylist(servicePlaylist);
		}
		return playing;
	}

	/**
	 * Runtime write-settings approval exists only from Android 6.0 (M), so earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasCellularNetwork() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onClick(View button) {
		if (button != null) {
			switch (button.getId()) {
			// Next and previous go to the service when it holds this playlist; otherwise they only
			// move the playlist's own cursor and redraw the rows, without starting playback.
			case com.EltaLio.R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.EltaLio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case com.EltaLio.R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.EltaLio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case com.EltaLio.R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case com.EltaLio.R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case com.EltaLio.R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The play intent carries the current index, or 0 without a playlist;
					// getCurrentIndex can be -1 when nothing is selected.
					intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case com.EltaLio.R.id.indicator_shuffle:
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(com.EltaLio.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(com.EltaLio.R.string.audio_shuffle_is_off));
				}
				break;
			case com.EltaLio.R.id.indicator_repeat:
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// with a toast at each step.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(com.EltaLio.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.EltaLio.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(com.EltaLio.R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}


	/**
	 * Background task that reconciles the cache service's records for each playlist row with the
	 * files on disk and with the service's playback state, then returns whether anything changed;
	 * the activity field must be set before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio102630 activity;

		@Override
		protected final Object doInBackground(Object[] dummy) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				AudioItem item;
				String uri;
				boolean isPlaying;
				boolean isCurrentTrack;
				CacheItem cacheItem;
				boolean haveCopy;
				File file;
				CacheState newState;

				// Existing files count as copies only when storage is available, and queued
				// downloads restart only when a network connection is present.
				boolean enableOffline = NetworkState.isStorageAvailable();
				boolean enableDownloads = NetworkState.isConnected();
				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					isPlaying = activity.playlist.isSamePlaylist(servicePlaylist);
					// When the service is on another playlist, matching uses AudioItem.empty() in
					// place of a current track.
					AudioItem track = isPlaying ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int limit = activity.playlist.size();
					// The loop checks isCancelled each step, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < limit && !this.isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							isCurrentTrack = item.matches(track);
							if (activity.cacheService.hasItem(uri)) {
								cacheItem = activity.cacheService.getItem(uri);
								// An item flagged as downloaded whose file is missing, or cannot
								// be checked while storage is unavailable, loses the flag.
								if (cacheItem.downloaded) {
									haveCopy = false;
									if (enableOffline
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										file = new File(
												activity.cacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											haveCopy = true;
										}
									}
									if (!haveCopy) {
										activity.cacheService.setItemDownloaded(
												uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									haveCopy = false;
									if (enableOffline
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										file = new File(
												activity.cacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											haveCopy = true;
										}
									}
									if (haveCopy) {
										activity.cacheService.setItemDownloaded(
												uri, true);
									} else {
										activity.cacheService.setItemStatus(uri,
												CacheState.NONE);
									}
									changed = true;
								}
								newState = cacheItem.state;
								// Queued items that can be downloaded, and are not live streams,
								// are handed back to the cache service.
								if (enableDownloads
										&& newState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService
												.downloadFile(item.uri);
									}
								} else if (newState == CacheState.PLAYING
										|| newState == CacheState.STREAMING) {
									// PLAYING or STREAMING marks on any row other than the
									// service's current track of this playlist become STOPPED.
									if (!isPlaying || !isCurrentTrack) {
										activity.cacheService.setItemStatus(uri,
												CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's cache state copies the service: STREAMING or
							// PLAYING while playing, and PAUSED while paused.
							if (isPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri,
												CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri,
												CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri,
											CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the file checks run and no playback states
					// are touched.
					int limit = activity.playlist.size();
					for (int i = 0; i < limit && !this.isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									haveCopy = false;
									if (enableOffline
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										file = new File(
												activity.cacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											haveCopy = true;
										}
									}
									if (!haveCopy) {
										activity.cacheService.setItemDownloaded(
												uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									haveCopy = false;
									if (enableOffline
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										file = new File(
												activity.cacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											haveCopy = true;
										}
									}
									if (haveCopy) {
										activity.cacheService.setItemDownloaded(
												uri, true);
									} else {
										activity.cacheService.setItemStatus(uri,
												CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the task finished uncancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (this.isCancelled() || !changed) {
				return;
			}
			if (activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The scroll position is saved on every pause, so onCreate and setupPlaylistView can
		// restore it.
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch still in progress is saved as a parcel; onCreate reads it back and treats it as
		// track info showing.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view, because only the view knows how
		// far the user scrolled.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.EltaLio.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds the audio service and registers the three broadcast receivers, each only once,
		// then refreshes the now-playing controls.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindingInProgress stops a second bind while the first connection is still pending;
		// onStop resets both flags.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.EltaLio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio102630.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102630.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102630.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The UI refresh runs even before the service connects; without a service it shows the
		// idle, no-track state.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is busy, stops the cache task, unbinds,
		// unregisters the receivers and drops cached views so they are looked up again on return.
		super.onStop();
		if (playlistExpandable
				&& !Audio102630_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onRestart() {
		// When the playlist is expandable, an EXPANDED status rebuilds it from resources, and a
		// SAVED status reloads the file if it is at most a day old.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio102630_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * The manager's current playlist must be set before the SAVE intent is sent, because the
	 * manager writes that shared playlist to the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.EltaLio.Audio102630.PlaylistManager.action.SAVE", null, this,
				Audio102630_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102630_playlist.json");

		Audio102630_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Collapses the refresh action view and drops any deferred spinner request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady so
	 * onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean progress = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		}
		progressWhenReady = progress;
	}

	/**
	 * Asks the manager to load the JSON file, passing a maximum age; onCreate passes 0 while track
	 * info is showing and one day otherwise. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.EltaLio.Audio102630.PlaylistManager.action.LOAD", null, this,
				Audio102630_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102630_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}


	private void updateNowPlayingUi() {
		// The seek bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(com.EltaLio.R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only when the service holds this playlist; otherwise
			// everything is reset to the idle no-track state.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or the
					// no-track text is shown, so a title already on screen is kept.
					if (trackTitleView == null || statusText == null
							|| statusText
									.equals(getString(com.EltaLio.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// seekUpdater starts a one-second refresh loop that keeps rescheduling
						// itself while playback continues.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist's playback; updates made
						// in code are ignored here.
						if (fromUser) {
							if (audioService != null) {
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.EltaLio.R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops the blink timer and makes the time label visible again, but only if the label has been
	 * looked up.
	 */
	private void stopBlinking() {
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(com.EltaLio.R.string.Audio102630_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(com.EltaLio.R.id.contentAdLayout));
	}

	/**
	 * Dialog 3 starts the metadata fetch for pendingTrackItem, dialog 2 fills the track-info view
	 * from the saved fields, and any other id returns unchanged.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 1) {
			if (id != 2) {
				if (id != 3) {
					return;
				}
				// With no pending item, dialog 3 is removed through a handler post instead of
				// during preparation.
				if (this.pendingTrackItem == null) {
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								Audio102630.this.removeDialog(3);
							}
						});
					}
					return;
				}
				final AudioItem pqi = this.pendingTrackItem;
				// For live streams, metadata is fetched only when the URI differs from
				// lastErrorHtml; otherwise the info dialog opens at once with empty metadata.
				if (pqi.type.isLiveStream()) {
					if (isNewErrorHtml(pqi.uri)) {
						this.pendingTrackItem = pqi;
						TrackInfoListener cb = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) { TrackMetadata metadata = info;
								// A null result is replaced with the empty sentinel, so
								// showTrackInfo shows the title only.
								if (metadata == null) {
									metadata = TrackMetadata.empty();
								}
								Audio102630.this.showTrackInfo(pqi,
										metadata);
							}
						};
						Downloader task = new Downloader(cb);
						this.metadataTask = task;
						task.execute(new String[] { pqi.uri });
					} else {
						this.showTrackInfo(pqi, TrackMetadata.empty());
					}
				} else {
					this.pendingTrackItem = pqi;
					TrackInfoListener cb = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) { TrackMetadata metadata = info;
							Audio102630.this.showTrackInfo(pqi, metadata);
						}
					};
					// Assets are read through a file descriptor inside the playlist folder; for
					// example, folder "music" and URI "a.mp3" open "music/a.mp3".
					if (pqi.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								cb);
						this.metadataTask = task;
						try {
							String url = pqi.uri;
							if (this.playlist != null && this.playlist.folder != null
									&& !"".equals(this.playlist.folder)) {
								url = this.playlist.folder + "/" + url;
							}
							task.execute(new AssetFileDescriptor[] { this
									.getAssets().openFd(url) });
						} catch (IOException e) {
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										Audio102630.this
												.removeDialog(3);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(cb);
						this.metadataTask = task;
						task.execute(new String[] { pqi.uri });
					}
				}
			} else {
				// Each section's heading, divider and value are shown only when their field is
				// non-empty; an empty title falls back to the track_has_no_title text.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView
							.findViewById(com.EltaLio.R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null
								&& trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(com.EltaLio.R.string.track_has_no_title));
					}
					View headingView = trackInfoView.findViewById(com.EltaLio.R.id.artist_heading);
					View lineView = trackInfoView.findViewById(com.EltaLio.R.id.artist_line);
					TextView valueView = (TextView) trackInfoView.findViewById(com.EltaLio.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoArtist);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(com.EltaLio.R.id.album_heading);
					lineView = trackInfoView.findViewById(com.EltaLio.R.id.album_line);
					valueView = (TextView) trackInfoView.findViewById(com.EltaLio.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoAlbum);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(com.EltaLio.R.id.year_heading);
					lineView = trackInfoView.findViewById(com.EltaLio.R.id.year_line);
					valueView = (TextView) trackInfoView
							.findViewById(com.EltaLio.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoYear);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(com.EltaLio.R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(com.EltaLio.R.id.shoutcast_line);
					valueView = (TextView) trackInfoView.findViewById(com.EltaLio.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoShoutcast);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(com.EltaLio.R.id.description_heading);
					lineView = trackInfoView.findViewById(com.EltaLio.R.id.description_line);
					valueView = (TextView) trackInfoView.findViewById(com.EltaLio.R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoDescription);
							valueView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(com.EltaLio.R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description text
								// is laid out, restoring the offset kept across recreation.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(
												0,
												Audio102630.this.trackInfoScrollY);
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
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else {
			return;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Creates dialog 3, a cancellable progress dialog, and dialog 2, the track-info dialog; other
	 * ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 3:
			ProgressDialog pd = new ProgressDialog(this);

			dialog = pd;
			pd.setMessage(getString(com.EltaLio.R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					// Cancelling the progress dialog cancels the running fetch, so showTrackInfo
					// is not reached for it.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
			// dialog's views.
			trackInfoView = LayoutInflater.from(this).inflate(com.EltaLio.R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(com.EltaLio.R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
					// after recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether a parent screen can be reached.
		boolean isParentReachable = parentChecker.isReachable(this, "material");
		return isParentReachable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.EltaLio.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		boolean isThisADetailActivity = false;
		return isThisADetailActivity;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A toolbar colour of -1 leaves the controls background unchanged, while the title colour
	 * always goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(com.EltaLio.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarTitleColor);
	}

	@Override
	protected void setContentView() {
		setContentView(com.EltaLio.R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This local flag also becomes true when a metadata fetch was pending, which forces a
		// fresh playlist load.
		boolean showingTrackInfo = false;

		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.EltaLio.R.string.Audio102630_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(com.EltaLio.R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub
					.setLayoutResource(com.EltaLio.R.layout.music_controls);
			// NO_ID keeps the stub's own id on the inflated controls; a failed inflate hides the
			// stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.EltaLio.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.EltaLio.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(com.EltaLio.R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(com.EltaLio.R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(com.EltaLio.R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(com.EltaLio.R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		this.playlistView = (RecyclerView) findViewById(com.EltaLio.R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(layoutManager);
		if (this.themeId == -1) {
			this.themeId = ThemeResolver.resolve(this);
		}
		// Restores the fields written by onSaveInstanceState, and shows the saved title at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra requests a row to start once the playlist and service are
			// ready; -1 means none.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.pendingRefresh = false;
		// When the manager is idle, an expandable playlist is loaded through the manager; any
		// other playlist is built directly from the resource arrays and shown at once.
		if (!Audio102630_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					com.EltaLio.R.array.Audio102630_track_types,
					com.EltaLio.R.array.Audio102630_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				startPlaylistLoad((this.showingTrackInfo || showingTrackInfo) ? 0
						: AlarmManager.INTERVAL_DAY);
			} else {
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

				pb.name = "Audio102630/playlist_72";

				pb = pb.fromResources(this, com.EltaLio.R.array.Audio102630_track_files,
						com.EltaLio.R.array.Audio102630_track_titles,
						com.EltaLio.R.array.Audio102630_track_descriptions,
						com.EltaLio.R.array.Audio102630_track_types);
				pb.source = Playlist.PlaylistSource.AUTOMATIC;
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				pb.ownerClassName = getClass().getName();
				this.playlist = pb.build();
				setupPlaylistView();
			}
		} else {
			// While the manager is busy, the pending broadcast will deliver the playlist, so only
			// the flags and the spinner are set up here.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						com.EltaLio.R.array.Audio102630_track_types,
						com.EltaLio.R.array.Audio102630_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio102630_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(com.EltaLio.R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	public void onDestroy() {
		// The metadata fetch is cancelled and the service reference dropped, so late callbacks do
		// not act on this activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkController.stop();
		super.onDestroy();
	}

	private static boolean controlsVisibleDefault = true;
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; most methods check it for null before
	 * use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistCacheTask playlistCacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; it is kept across recreation and cleared when the
	 * fetch ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask metadataTask;
	/**
	 * Compared against a URI by isNewErrorHtml to decide whether a live stream needs a metadata
	 * fetch.
	 */
	volatile String lastErrorHtml;
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * consumes it.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest cacheClient;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int themeId = -1;
	/**
	 * Pending sound request and row between the permission steps; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast trackToast = null;
	/**
	 * Both tints start at the same value until applyThemeColors resolves them from the toolbar
	 * theme.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * serviceBound is set on connection; bindingInProgress covers the interval between bindService
	 * and the callback.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to auto-play from the launch intent; reset to -1 once it has been handled.
	 */
	private int autoPlayTrack = -1;


	/**
	 * On connection, the service's playlist is seeded from the activity's if it has none, or
	 * adopted as the activity's own if it is the same playlist, so both share one object; then any
	 * requested auto-play runs and the mode indicators are drawn.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder exposes the service through a reference whose get() may be null, hence
			// the null checks that follow.
			audioService = (AudioService) ((ServiceBinder) service)
					.serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					// Here a pending refresh plays track 0 without checking the service's state
					// first.
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			return;
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection, the cache service is pointed at its shared data file and merges the
	 * per-activity file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio102630_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};
	// Toggles the current time label on each tick to make it blink while paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the label between visible and invisible; blinkVisible holds the
			// state for the next tick.
			if (currentTimeView != null) {
				int visibility;
				TextView textView;
				if (blinkVisible) {
					textView = currentTimeView;
					visibility = View.VISIBLE;
				} else {
					textView = currentTimeView;
					visibility = View.INVISIBLE;
				}
				textView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
			return;
		}
	});

	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			// Moves the seek bar and time label to the service's position and reschedules itself
			// after 1000 ms while playing; once playback stops, the loop ends.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						// Setting progress to -1 is clamped by the SeekBar to its minimum, and the
						// label shows 0:00.
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
}
