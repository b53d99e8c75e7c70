/*
 * Runs a music-player screen that shows a playlist in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, next and previous intents, while the seek bar,
 * title, time labels and buttons mirror what the service reports through local broadcasts. The
 * playlist is built directly from resource arrays, or, when Playlist.isExpandable says so, it is
 * loaded or expanded by Audio102644_PlaylistManager, whose broadcasts replace the playlist field
 * and pass it on to the service. Service binding and three local broadcast receivers are set up in
 * onStart and released in onStop. Shuffle and repeat modes are stored in shared preferences and
 * applied to both the local playlist and the service's playlist. Track context menus start
 * downloads, set ringtone, notification or alarm sounds after a two-stage permission flow held in
 * pendingRequestCode and pendingItemIndex, and fetch track info through background tasks shown in
 * managed dialogs.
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

public class Audio102644 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	/**
	 * Static, so every instance of the activity uses the same checker; isParentReachable asks it
	 * about the "material" key.
	 */
	private static AndromoActivity.ParentReachability themeChecker = new AndromoActivity.ParentReachability();

	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from ThemeResolver, and the
	 * share fallbacks use it to look up the app name.
	 */
	int themeResId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Vertical scroll offset of the track info dialog's ScrollView, saved in onSaveInstanceState
	 * and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each
	 * new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the info dialog shows; setTrackInfo fills them, instance
	 * state carries them across recreation, and onPrepareDialog hides any section whose string is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The refresh action's menu item, or null when the menu has not been built yet or the refresh
	 * action was removed; showRefreshIcon and hideRefreshIcon expand and collapse it.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is requested before refreshItem exists, so that
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is set only on the expandable-playlist
	 * paths in onCreate.
	 */
	private boolean needRefreshAction;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and dropped in onStop so a cache scan does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The playlist shown in the list. It is replaced by manager broadcasts, and in
	 * onServiceConnected it becomes the service's own Playlist object when both name the same
	 * playlist.
	 */
	private Playlist playlist;

	/**
	 * True when the track arrays describe a playlist the manager has to expand; it decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 be played once the playlist and service are both ready; setupRecycler
	 * and onServiceConnected consume and clear it.
	 */
	private boolean startPlayback;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists, so it can be saved
	 * and compared with the no_track placeholder.
	 */
	private String statusText;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private CacheRequest pendingAction;
	/**
	 * The pair is -1 when no sound request is waiting; it survives the permission dialogs and the
	 * settings screen so the request can resume afterwards.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Default ARGB tints used until applyTheme replaces them with colours from the toolbar theme
	 * or swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
	 * marks a bindService call already made, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether the share action
	 * appears; onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Toggles the current-time label on each tick to make it blink while paused; blinkVisible
	 * holds the state to apply on the next tick.
	 */
	private BlinkTimer blinker;
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread; task callbacks post dialog changes through it
	 * so they run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played at most
	 * once and then reset.
	 */
	private int autoPlayIndex = -1;

	/**
	 * True while the track info dialog is open; both of its dismiss paths clear it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; it is saved as a parcelable so a recreated activity
	 * can resume the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	private static boolean initialized = true;
	private View trackInfoView;
	/**
	 * URI compared by differsFromLastBad; volatile so that a write from a task thread is visible
	 * to the UI thread. It is carried across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Builds the share line for one item: the title, then a parenthesised list of whichever of
	 * album, artist and year are non-empty, then the URI for remote items. For example, title
	 * Song, album A, year 1999 and a remote URI U give "Song (A, 1999) U". With no title the URI
	 * is used alone, and a null item yields an empty string; the result is passed through the
	 * listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of album, artist or year is
				// present, so a bare title stays unadorned.
				if (hasAlbum || hasArtist || hasYear) {
					String fullName = name + " (";
					if (hasAlbum) {
						fullName += album;
						if (hasArtist) {
							fullName += ", " + artist;
						}
						if (hasYear) {
							fullName += ", " + year;
						}
					} else if (hasArtist) {
						fullName += artist;
						if (hasYear) {
							fullName += ", " + year;
						}
					} else if (hasYear) {
						fullName += year;
					}
					name = fullName + ")";
				}
				if (item.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
				trackInfo = name;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Sets a sound from a playlist item once the storage write permission is held. The request is
	 * stored in the pending fields first so that the dialog buttons and onRequestPermissionsResult
	 * can reach it; when the permission is missing, it shows a rationale dialog or asks directly,
	 * then returns and leaves the work to onRequestPermissionsResult.
	 */
	private void requestSetSound(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// In the rationale path the OK button asks for the permission using the stored code,
			// while the other button or a cancel discards the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio102644.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// The request code is the sound type id, which is how onRequestPermissionsResult
				// knows which sound to set.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		// The permission is already held, so the code is mapped straight to a RingtoneManager
		// type; unknown codes do nothing.
		switch (requestCode) {
			case RINGTONE_ID:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_ID:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_ID:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after the work so a later onActivityResult cannot run the same request again.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its age limit: onCreate passes 86400000 (one day in milliseconds) normally and 0 when
	 * restoring track-info state. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.EltaLio.Audio102644.PlaylistManager.action.LOAD", null,
				this, Audio102644_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102644_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * SHUFFLE tints the icon with the accent colour; SEQUENTIAL resets the drawable and dims it;
	 * any other mode is dimmed and returns early. Nothing happens when the layout has no shuffle
	 * indicator.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (playlistMode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and, separately, to the service's playlist, then
	 * updates the icon, stores the mode under PLAYLIST_MODE and shows the message if one is given.
	 * A null or empty message leaves the change silent, as the options-menu paths use it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When a local playlist exists, the service list is reshuffled only if
				// hasSameOrder reports a different order from the freshly shuffled local list;
				// with no local playlist the service list is shuffled every time.
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !serviceList.hasSameOrder(playlist);
				}
				if (shuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// commit writes synchronously, and getPlaylistMode reads this key before anything
				// else, so the stored value wins over the playlist's own field from then on.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF dims the plain repeat icon, ONE_TRACK swaps in the repeat-one drawable with the accent
	 * tint, and ALL_TRACKS uses the plain drawable with the accent tint; an unknown mode is dimmed
	 * and returns early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service, the local playlist, the icon and the REPEAT_MODE
	 * preference, in that order; a missing service or playlist is skipped.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Handles every control button. The play, pause, stop, next and previous buttons become
	 * commands sent as intents to the service class; shuffle and repeat change modes locally.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands the local playlist to the service, rewinds its start position, and asks
			// it to play the current index (0 with no playlist) using player type 0. Nothing
			// happens until the service is bound.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist the step goes through the service;
				// otherwise only the local cursor moves and the list is redrawn, and with no
				// playlist a toast is shown.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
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
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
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
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, treating any non-sequential mode as on.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position){
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries its action as the group id and the track position as the item id, which
	 * onContextItemSelected reads back. For example, a long press on row 3 with notifications
	 * enabled adds an item with group NOTIFICATION_ID and id 3.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isPhoneUnavailable to return true, which is the case
			// when there is no telephony service or the phone type is anything other than
			// PHONE_TYPE_NONE.
			if (ringtoneEnabled && isPhoneUnavailable()) {
				menu.add(RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the current mode, so the radio groups reflect the
	 * stored preferences each time the menu opens; any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int modeItemId;
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItemId = R.id.shuffle_mode_off;
				} else {
					modeItemId = R.id.shuffle_mode_on;
				}
				menuItem = submenu.findItem(modeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeItemId;
				switch (mode) {
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
					default:
						modeItemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(modeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist position set in onCreateItemContextMenu; -1 marks items not
		// created there, which go to the superclass.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			// When system settings can already be written, the flow goes straight to the
			// storage-permission step; otherwise the write-settings screen is requested first, and
			// onActivityResult resumes the request when it returns.
			case RINGTONE_ID:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetSound(RINGTONE_ID, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_ID, index);
					}
				}
				break;
			case NOTIFICATION_ID:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSound(NOTIFICATION_ID, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_ID, index);
					}
				}
				break;
			case ALARM_ID:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSound(ALARM_ID, index);
					} else {
						requestWriteSettingsPermission(ALARM_ID, index);
					}
				}
				break;
			case PLAY:
			case PLAY_OFFLINE:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Downloads the track and queues its playback for when the download finishes. Live
			// streams and non-downloadable items are skipped without a message.
			case PLAY_LATER:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent from matching, and being
						// reused as, the one made for an earlier track.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
								Audio102644_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.EltaLio.extra.TITLE", title);
						}
						// The reload intent is wrapped as its own PendingIntent, with a separate
						// id, and carried inside the play intent alongside the playlist id and
						// manager prefix.
						Intent loadIntent = Audio102644_PlaylistManager.createLoadIntent(this,
								"Audio102644_playlist.json");
						playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts it with the autoplay extras.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, playPendingIntent);
							} else {
								Intent download = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
								download.putExtra("com.EltaLio.extra.AUTOPLAY", true);
								download.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(download);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same download path as PLAY_LATER but without autoplay.
			case CACHE_STORE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService == null) {
							Intent download = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
							download.putExtra("com.EltaLio.extra.AUTOPLAY", false);
							startService(download);
						} else {
							cacheService.downloadFile(item.uri);
						}
					}
				}
				break;
			// Acts only while the cache service is bound; otherwise the choice does nothing.
			case CACHE_EXPIRE:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track; the start position and autoplay are reset before the command is
			// sent.
			case PAUSE:
				if (audioService != null && playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case STOP:
				if (audioService != null && playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewinds the track. If the row is the service's current track, the service seeks to 0
			// and the cached position is cleared; for other rows only the cached position is
			// cleared, which needs the cache service. The list is redrawn only when something
			// changed.
			case RESET:
				if (audioService != null && playlist != null) {
					boolean updateView = false;
					Playlist serviceList = audioService.getPlaylist();
					if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(index), 0);
						}
						updateView = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(index), 0);
						updateView = true;
					}
					if (updateView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CACHE_RELEASE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService == null) {
							Intent delete = new Intent("com.EltaLio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
							startService(delete);
						} else {
							cacheService.deleteItem(item.uri);
						}
					}
				}
				break;
			// Shares the item's now-playing text, falling back to the app name if that text is
			// empty. It returns true after an error toast so the event still counts as handled.
			case SHARE:
				if (shareEnabled) {
					String nowPlaying = "";
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							nowPlaying = getNowPlayingText(item);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										ThemeResolver.getAppName(this, themeResId));
							}
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							return true;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return true;
					}
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					startActivity(share);
				}
				break;
			// Stores the item and shows the progress dialog; onPrepareDialog starts the actual
			// fetch for pendingItem.
			case TRACK_INFO_ID:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						pendingItem = item;
						showDialog(TRACK_INFO_GET_DIALOG_ID);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending pair and asks for confirmation; OK opens the system screen for managing
	 * write-settings access, whose result comes back to onActivityResult under
	 * SETTINGS_PERMISSION_REQUEST_CODE. Cancel or the other button drops the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex) {
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EltaLio"));
						startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
		// The request codes are the sound type ids, so each case maps to a RingtoneManager type.
		// Only the first result is checked because one permission is requested, and an empty array
		// (an interrupted request) counts as denied.
		switch (requestCode) {
			case RINGTONE_ID:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_ID:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_ID:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is cleared whatever the outcome, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Back from the settings screen, the permission is checked again; if granted and a request
		// is waiting, it continues to the storage-permission step, and otherwise the pending pair
		// is dropped.
		if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestSetSound(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true when there is no TelephonyManager or the phone type is anything other than
	 * PHONE_TYPE_NONE; it returns false only for devices that report no phone radio.
	 */
	private boolean isPhoneUnavailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside touch reaches the cancel listener instead.
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for ringtones only, that isPhoneUnavailable
	 * is true. It then passes the item, the playlist folder and the sound type to
	 * SetRingtoneService, and each failed check shows its own toast.
	 */
	private void setRingtoneFromItem(int itemIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
			if (item != null) {
				// Live streams have no fixed file to use, so they are rejected for every sound
				// type.
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				} else if (!isPhoneUnavailable()
						&& type == RingtoneManager.TYPE_RINGTONE) {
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
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException, and this code passes only the three handled types.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(type));
		}
		return getString(stringId);
	}

	/**
	 * Builds the managed dialogs opened with showDialog. The info dialog's view is kept in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children, and both
	 * its dismiss paths clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
				android.support.v7.app.AlertDialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				dialog = trackInfoDialog;
				break;
			case TRACK_INFO_GET_DIALOG_ID:
				// Cancelling the progress dialog interrupts the running fetch, clears the pending
				// item, and removes the dialog so the next showDialog builds a new one.
				ProgressDialog downloadDialog = new ProgressDialog(this);
				downloadDialog.setMessage(getString(R.string.getting_track_info));
				downloadDialog.setIndeterminate(true);
				downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_GET_DIALOG_ID);
						}
					}
				});
				dialog = downloadDialog;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == TRACK_INFO_DIALOG_ID) {
			// Each optional section (artist, album, year, stream statistics and description) shows
			// its heading, divider and text only when its string is non-empty, and otherwise all
			// three are GONE. A missing title is replaced with the track_has_no_title text
			// instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scroll to Y position saved during configuration changes
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == TRACK_INFO_GET_DIALOG_ID) {
			// Starting the fetch here rather than in onContextItemSelected means a managed
			// progress dialog that the framework restores after recreation starts it again for the
			// pendingItem read back in onCreate.
			final AudioItem itemToGet = pendingItem;
			if (itemToGet != null) {
				if (itemToGet.type.isLiveStream()) {
					// A live stream's URI equal to lastBadHtml is not fetched again; the info
					// dialog opens with empty metadata instead.
					if (differsFromLastBad(itemToGet.uri)) {
						pendingItem = itemToGet;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(itemToGet, info);
							}
							@Override
							public void onError(String message, int code) {
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_GET_DIALOG_ID);
										}
									});
								}
								if (message != null) {
									Toast.makeText(Audio102644.this, R.string.track_info_no_inspection,
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(Audio102644.this,
											R.string.track_info_no_inspection,
											Toast.LENGTH_LONG).show();
								}
							}
						};
						Downloader task = new Downloader(listener);
						trackInfoTask = task;
						task.execute(itemToGet.uri);
					} else {
						showTrackInfo(itemToGet, TrackMetadata.empty());
					}
				} else {
					pendingItem = itemToGet;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(itemToGet, info);
						}
						@Override
						public void onError(String message, int code) {
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_GET_DIALOG_ID);
									}
								});
							}
							if (message != null) {
								Toast.makeText(Audio102644.this, R.string.track_info_no_inspection,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(Audio102644.this,
										R.string.track_info_no_inspection,
										Toast.LENGTH_LONG).show();
							}
						}
					};
					// Asset tracks are opened by path, with the playlist folder prefixed when it
					// is non-empty; for example, folder "music" and URI "a.mp3" open
					// "music/a.mp3". An IOException clears the state and shows the asset error
					// instead of starting the task.
					if (itemToGet.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String parentFolder = null;
							String uriPath = itemToGet.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								parentFolder = playlistFolder;
							}
							if (parentFolder != null) {
								uriPath = parentFolder + "/" + itemToGet.uri;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(uriPath);
							task.execute(afd);
						} catch(IOException e){
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_GET_DIALOG_ID);
										Toast.makeText(Audio102644.this,
												R.string.error_unable_to_get_asset,
												Toast.LENGTH_LONG).show();
									}
								});
							}
							return;
						}
					} else {
						// Any other non-live item is inspected from its URI by a StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(itemToGet.uri);
					}
				}
			} else {
				// With no item to fetch (for example, a restored dialog whose item was not saved),
				// the progress dialog is removed in a posted runnable rather than during
				// preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_GET_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml, so a live item with a null URI
	 * shows empty metadata without a fetch.
	 */
	private boolean differsFromLastBad(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the path the service
	 * resolves for it exists on disk.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * With real metadata (compared by reference against the shared empty instance), the title
	 * becomes the item title, a blank line and the song title, and the statistics block lists
	 * status (online when status is non-zero), current and unique listeners, peak, maximum and
	 * bitrate on separate lines. Otherwise only the item title is used. Artist, album and year are
	 * set to empty, which hides those sections, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a task's worker thread, so only the field resets run here; swapping the
	 * progress dialog for the info dialog, loading the text and scrolling back to the top are
	 * posted to the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_GET_DIALOG_ID);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: the controls are inflated before their buttons are looked up, the
		// RecyclerView exists before any playlist is attached, and saved state is read before
		// choosing how to load the playlist.
		super.onCreate(savedInstanceState);
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio102644_activity_title);
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			// NO_ID tells the ViewStub to keep the inflated layout's own id, so that
			// findViewById(R.id.music_controls) returns the layout later.
			controlsView.setInflatedId(View.NO_ID);
			View viewInflated = controlsView.inflate();
			if (viewInflated == null) {
				controlsView.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are kept in fields so that updatePlayPauseButtons can toggle
		// them without repeated lookups.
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout manager is kept in a field because saveListPosition and restoreListPosition
		// read and set its scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Each blinker tick flips the current-time label; startTimeBlink stops the blinker and
		// leaves the label visible.
		blinker = new BlinkTimer(new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		if (themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}
		boolean needLoadCurrentPlaylist = false;
		// An open info dialog or an unfinished fetch sets needLoadCurrentPlaylist, which makes the
		// expandable path below load the saved playlist with a maximum age of 0 instead of one
		// day.
		if (savedInstanceState != null) {
			boolean savedValue = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedValue;
			needLoadCurrentPlaylist = savedValue;
			String savedHtml = savedInstanceState.getString("LastBad7Html");
			lastBadHtml = savedHtml;
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needLoadCurrentPlaylist = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Consumed later by setupRecycler or onServiceConnected, whichever finds both the
			// playlist and the service ready.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlayback = false;
		// If the manager is idle, an expandable playlist is loaded through it and arrives by
		// broadcast; a plain one is built at once from the resource arrays, using the stored
		// modes, and attached to the list.
		if (!Audio102644_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio102644_track_types,
					R.array.Audio102644_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				if (!showingTrackInfo && !needLoadCurrentPlaylist) {
					loadPlaylist(86400000L);
				} else {
					loadPlaylist(0);
				}
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio102644/playlist_92";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio102644_track_files,
						R.array.Audio102644_track_titles,
						R.array.Audio102644_track_descriptions,
						R.array.Audio102644_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				setupRecycler();
			}
		} else {
			// While the manager is busy loading, the playlist arrives by broadcast, so only
			// expandability is worked out on a fresh start and the spinner is shown if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio102644_track_types,
						R.array.Audio102644_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio102644_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adView);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyTheme to take the accent colour from the toolbar theme.
		applyTheme(-1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is stored on every pause, so restoreListPosition can return the list
		// to the same row later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// Interrupts any fetch and drops the service reference so no callback uses this instance
		// after it is destroyed; the blinker, created in onCreate, is stopped too.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here match those read in onCreate.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise no offset
		// is written and onCreate falls back to 0.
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
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Share is forced into the app bar when enabled and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
	 * started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshIcon();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlaying = "";
				// Prefers the service's now-playing text, ignoring the no_track placeholder, plus
				// the URI when the current item is remote; then the local current item; and, if
				// both give nothing, the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem nowItem = audioService.getCurrentItem();
					if (nowItem != null && nowItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += nowItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(currentItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							ThemeResolver.getAppName(this, themeResId));
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved before expansion replaces the playlist, so
			// setupRecycler can scroll back to the same row.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
			// Stop is reported as handled even when the service is not bound.
			case R.id.stop:
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stop);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * With -1 the accent is the text colour of the toolbar theme, if that attribute is set;
	 * otherwise the swatch colour is used. The dim colour is derived from the toolbar theme's
	 * secondary colour, or equals the accent when there is no toolbar theme. Transport controls
	 * and time labels get the accent, while the shuffle and repeat indicators get the dim colour
	 * until their update methods retint them.
	 */
	private void applyTheme(int toolbarSwatchColor) {
		if (toolbarSwatchColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		} else {
			accentColor = toolbarSwatchColor;
		}
		dimColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
		}
		ImageView control = (ImageView)findViewById(R.id.play);
		if (control != null) {
			control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView)findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		control = (ImageView)findViewById(R.id.prev);
		if (control != null) {
			control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView)findViewById(R.id.next);
		if (control != null) {
			control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView)findViewById(R.id.indicator_shuffle);
		if (control != null) {
			control.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView)findViewById(R.id.indicator_repeat);
		if (control != null) {
			control.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int navColor, int buttonColor) {
		// -1 means no navigation colour was extracted, so the controls keep their background; the
		// buttons are retinted either way.
		if (navColor != -1) {
			toolbarColor = navColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(buttonColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio102644_activity_title);
	}

	/**
	 * Returns "audio_event": the lower-cased type name followed by "_event".
	 */
	private static String getEventName() {
		String typeString = "Audio";
		return typeString.toLowerCase() + "_" + "event";
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist reloads it according to the manager's stored status:
		// EXPANDED expands again from resources, SAVED loads the saved file up to one day old, and
		// other statuses leave the current list as it is.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio102644_PlaylistManager.getSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * A single Toast is reused, so rapid mode changes replace the text shown rather than queuing
	 * one toast per change.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll position. If the service is bound, it also handles any pending autoplay request.
	 */
	private void setupRecycler() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio102644);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean trackChange = true;
				Playlist serviceList = audioService.getPlaylist();
				if (playlist.isSamePlaylist(serviceList)) {
					trackChange = false;
				}
				// Plays when the service is stopped, or when it is paused on a different playlist;
				// a service playing, or paused on this same playlist, is left alone. For example,
				// a service paused on this playlist gives trackChange false, so nothing starts.
				if (audioService.isStopped() || (audioService.isPaused() && trackChange)) {
					playTrack(autoPlayIndex);
				}
				// Both requests are cleared here even when nothing was played, so a later call
				// does not retry them.
				autoPlayIndex = -1;
				startPlayback = false;
			} else if (startPlayback) {
				boolean trackChange = true;
				Playlist serviceList = audioService.getPlaylist();
				if (playlist.isSamePlaylist(serviceList)) {
					trackChange = false;
				}
				if (audioService.isStopped() || (audioService.isPaused() && trackChange)) {
					playTrack(0);
				}
				startPlayback = false;
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only or absent volume fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EltaLio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolution order: the stored preference, then the local playlist, then the service, then
	 * OFF. Since getSavedRepeatMode falls back to OFF whenever the preferences exist, the later
	 * sources are reached only if getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			return playlist.repeatMode;
		}
		if (audioService != null) {
			return audioService.getRepeatMode();
		}
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Same order as getRepeatMode, ending in SEQUENTIAL, with the same reliance on the stored
	 * value.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = getSavedPlaylistMode();
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
			// RepeatMode constant.
			return Playlist.RepeatMode.valueOf(value);
		}
		return null;
	}

	private Playlist.ShuffleMode getSavedPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(value);
		}
		return null;
	}

	private void restoreListPosition() {
		// Uses the activity's own preferences from getPreferences, not the shared file used for
		// the modes; with nothing saved, the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible, along with the
			// player state and the current track when a playlist exists.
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
	 * True when the bound service holds the same playlist as the local one, whatever its player
	 * state, so a paused or stopped service also counts.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isPlaying = false;
		if (audioService != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (playlist != null && playlist.isSamePlaylist(serviceList)) {
				isPlaying = true;
			}
		}
		return isPlaying;
	}

	private void showRefreshIcon() {
		// Without a menu item the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu to apply.
		boolean postpone = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			postpone = false;
		}
		startProgressWhenReady = postpone;
	}

	private void hideRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Publishes the playlist through the manager's static holder before starting the SAVE request
	 * for the same file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102644.PlaylistManager.action.SAVE", null,
				this, Audio102644_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102644_playlist.json");
		Audio102644_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands preferredPlaylist to the service while keeping the service's place in it. If the
	 * service holds a list that is not equal to the local playlist, it returns early when that
	 * list is a different playlist; otherwise it finds where the service's current item sits in
	 * preferredPlaylist. The service's state is then copied and the playlist handed over.
	 */
	private void updateServicePlaylist(Playlist preferredPlaylist) {
		if (audioService != null && preferredPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(preferredPlaylist)) {
						return;
					}
					int currentTrackIndex = serviceList.getCurrentIndex();
					// The service's own index is kept when its entry still matches the item being
					// played. Otherwise the item is looked up in preferredPlaylist, first as an
					// item and then by URI. For example, if index 4 now holds X while Y plays, and
					// Y is at position 2, the index becomes 2.
					boolean replaceIndex = false;
					if (currentTrackIndex == -1) {
						replaceIndex = true;
					} else {
						AudioItem serviceItem = serviceList.getItem(currentTrackIndex);
						AudioItem currentItem = audioService.getCurrentItem();
						if (!AudioItem.areSame(serviceItem, currentItem)) {
							replaceIndex = true;
						}
					}
					if (replaceIndex) {
						currentTrackIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = preferredPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = preferredPlaylist.indexOfUri(currentItem.uri);
							}
						}
					}
					// If the item is not found, the index is -1, which fails isValidIndex, so the
					// playlist keeps its existing index.
					if (preferredPlaylist.isValidIndex(currentTrackIndex)) {
						preferredPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				preferredPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(preferredPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onStart() {
		// Binding with BIND_AUTO_CREATE creates the service if needed; serviceBinding prevents a
		// second bind until onStop resets it.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.EltaLio.broadcast.ERROR");
			// The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
			// process reach them; each one is registered once and unregistered in onStop.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio102644.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102644.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102644.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}
		// Syncs the controls immediately; if the service is not yet bound, this shows the idle
		// state until onServiceConnected calls it again.
		updateSeekBar();
	}

	/**
	 * The seek bar is looked up again on each call because onStop clears the field. When the
	 * service holds this playlist, the controls mirror the service: progress, labels, the title if
	 * none or the placeholder is shown, and a one-second refresh while playing. Otherwise every
	 * control goes back to the idle state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				boolean showProgress = false;
				if (audioService.hasTrack()) {
					showProgress = true;
				}
				if (showProgress) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String currentTimeString = "0:00";
					// A position of -1 shows as progress 0 and "0:00"; a duration of -1 also shows
					// as "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTimeString = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTimeString);
					int totalTime = audioService.getDuration();
					String totalTimeString = "0:00";
					if (totalTime != -1) {
						totalTimeString = TimeFormatter.format(totalTime);
					}
					setTotalTime(totalTimeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only while the service still holds this
						// playlist; setProgress calls from the code report fromUser false and are
						// ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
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
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible; pause shows only when running is true
	 * and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean running) {
		boolean runningPlaylist = false;
		if (running) {
			if (isCurrentPlaylistPlaying()) {
				runningPlaylist = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (runningPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (runningPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops the blinker and leaves the current time visible; it does nothing until both the
	 * blinker and the time view exist.
	 */
	private void startTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Expandable playlists are saved on each stop unless the manager is already saving.
		if (playlistExpandable && !Audio102644_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// The cached views are dropped so the next onStart looks them up again, and any refresh
		// spinner is collapsed along with its pending flag.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIcon();
	}

	/**
	 * Publishes an empty playlist carrying the name, modes and owner, then sends the manager the
	 * resource array ids from which to fill it, asking it to save afterwards. The spinner stays on
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102644.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio102644_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102644/playlist_92";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio102644_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio102644_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio102644_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio102644_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio102644_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102644_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIcon();
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout compatActionLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, compatActionLayout);
	}

	/**
	 * Moves the local cursor, then starts playback only if the adapter returns an item for the
	 * index and the service has been bound at least once; the service receives the local playlist
	 * with its position rewound and autoplay off.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes setTrackTitle look it up again on its next
				// call.
				trackTitleView = null;
				// If the connection has dropped, the same play intent is used to bind again, and
				// onServiceConnected then refreshes the controls.
				if (serviceBound) {
					updateSeekBar();
				} else {
					serviceBinding = true;
					bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Updates progress and time once a second while the service reports playing, rescheduling
	 * itself on the seek bar; it stops once playback pauses or onStop clears the seek bar. A
	 * position of -1 is passed to the bar as is, with the label set to "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getState()
							== AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						// From here the local field and the service refer to one Playlist object,
						// so local index and mode changes also reach the service.
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// A pending track plays only if the service is stopped or paused on a different
				// playlist; by contrast, startPlayback plays track 0 here without checking the
				// service state.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startPlayback = false;
				} else if (startPlayback) {
					playTrack(0);
					startPlayback = false;
				}
			}
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connect it selects audio_cache.dat as the cache file and calls mergeAndDelete
			// with this screen's own cache file name.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio102644_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingAction = null;
		}
	};

	/**
	 * statusText is updated even when the view cannot be found, so the title survives state saving
	 * and is shown again on recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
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

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Context-menu group ids. RINGTONE_ID, NOTIFICATION_ID and ALARM_ID also serve as permission
	 * request codes and as pendingRequestCode values.
	 */
	private static final int RINGTONE_ID = 1;
	private static final int NOTIFICATION_ID = 2;
	private static final int ALARM_ID = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO_ID = 6;
	private static final int PLAY_LATER = 11;
	private static final int CACHE_STORE = 12;
	private static final int CACHE_EXPIRE = 13;
	private static final int PLAY = 14;
	private static final int PLAY_OFFLINE = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESET = 18;
	private static final int CACHE_RELEASE = 19;
	/**
	 * Managed dialog ids; they share values with NOTIFICATION_ID and ALARM_ID but are passed only
	 * to showDialog, removeDialog and the dialog callbacks.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_GET_DIALOG_ID = 3;

	/**
	 * Request code that lets onActivityResult recognise the return from the write-settings screen.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Reconciles cache records with the files on disk and with the current playback, on a worker
	 * thread. The activity field is read at the start of doInBackground, so it must be set before
	 * execute. The result says whether any record changed, so onPostExecute redraws the list only
	 * when needed; onStop cancels the task, and each loop checks isCancelled per item.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

		Audio102644 activity;

		@Override
		protected final Object doInBackground(Object...dummy) {
			boolean updateAdapter = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachePreloadEnabled = NetworkState.isStorageAvailable();
				boolean queuingEnabled = NetworkState.isConnected();
				// With a service, each cached item has its download flag checked against the disk,
				// queued items are downloaded when the network is up, and stale PLAYING or
				// STREAMING records become STOPPED; the item currently playing is then marked
				// PLAYING, STREAMING or PAUSED.
				if (activity.audioService != null) {
					boolean runningPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against an empty
					// item, so none of them counts as playing.
					AudioItem currentItem = AudioItem.empty();
					if (runningPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					int playlistSize = activity.playlist.size();
					for (int index = 0; (index < playlistSize) && !isCancelled(); ++index) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String playlistUri = playlistItem.uri;
							boolean isItemPlaying = playlistItem.matches(currentItem);
							boolean foundInCache = activity.cacheService.hasItem(playlistUri);
							if (foundInCache) {
								CacheItem cacheItem = activity.cacheService.getItem(playlistUri);
								if (cacheItem.downloaded) {
									boolean cacheAvailable = false;
									// If storage is unavailable, cacheAvailable stays false, so
									// every record marked downloaded is set back to not
									// downloaded.
									if (cachePreloadEnabled) {
										cacheAvailable = activity.cacheFileExists(cacheItem.fileName);
									}
									if (!cacheAvailable) {
										activity.cacheService.setItemDownloaded(playlistUri, false);
										updateAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheAvailable = false;
									if (cachePreloadEnabled) {
										cacheAvailable = activity.cacheFileExists(cacheItem.fileName);
									}
									if (cacheAvailable) {
										activity.cacheService.setItemDownloaded(playlistUri, true);
									} else {
										activity.cacheService.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
									}
									updateAdapter = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								if (queuingEnabled && currentState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(playlistItem.uri);
									}
								} else if (currentState == CacheItem.CacheState.PLAYING
										|| currentState == CacheItem.CacheState.STREAMING) {
									if (!runningPlaylist || !isItemPlaying) {
										activity.cacheService.setItemStatus(playlistUri, CacheItem.CacheState.STOPPED);
										updateAdapter = true;
									}
								}
							}
							if (runningPlaylist && isItemPlaying) {
								AudioCacheService service = activity.cacheService;
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
									service.setItemStatus(playlistUri, state);
									updateAdapter = true;
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
									service.setItemStatus(playlistUri, state);
									updateAdapter = true;
								}
							}
						}
					}
				} else {
					int playlistSize = activity.playlist.size();
					for (int index = 0; (index < playlistSize) && !isCancelled(); ++index) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								boolean cacheAvailable = cachePreloadEnabled
										&& activity.cacheFileExists(cacheItem.fileName);
								if (cacheItem.downloaded) {
									if (cacheAvailable) {
										continue;
									}
									activity.cacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								updateAdapter = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(updateAdapter);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean updateAdapter = ((Boolean)result).booleanValue();
			// A cancelled task or an unchanged result leaves the list as it is.
			if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// After a load, the loaded playlist replaces the local one with the current modes, the
			// service's position is mapped onto it, the list and icons are refreshed, the playlist
			// is saved, and the controls are resynced, with the blinker started if the service is
			// paused on this playlist.
			if ("com.EltaLio.Audio102644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean runningPlaylist = true;
				// && binds tighter than ||, so the test reads: no service, or a service whose
				// non-null playlist is a different one. A service with a null playlist therefore
				// counts as running this one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					runningPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio102644_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					setupRecycler();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (runningPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getState()
									== AudioService.PlayerState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.EltaLio.Audio102644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.EltaLio.Audio102644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as a load, without saving or resyncing the controls; the
				// spinner is hidden whether or not a playlist was available.
				boolean runningPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					runningPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Audio102644_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					setupRecycler();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if (runningPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshIcon();
			} else if ("com.EltaLio.Audio102644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.EltaLio.Audio102644.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIcon();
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
	 * Ignores every broadcast unless the service holds this playlist, so events from another
	 * screen's playback do not reach these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
				switch (state) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;
					// On stop the bar and time are reset, the blink stops with the label visible,
					// and a real title is blanked while the no_track placeholder is left in place.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTimeBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused shows the play button and starts the time blinking until the next
					// state change calls startTimeBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Preparing shows the new track's text and the pause button early, with
					// progress at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws the list so the row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar field is null, as it is after
				// onStop.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. A non-empty text arriving while
				// the service is stopped blanks a real title already shown, matching the Stopped
				// case above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Service errors replace the title text until the next title update.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
