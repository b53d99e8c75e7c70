/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService whose local broadcasts keep the seek
 * bar, times, title and play/pause buttons current. The playlist is either built directly from
 * resource arrays or loaded and expanded by the Audio102656_PlaylistManager service; those results
 * arrive in PlaylistManagerReceiver, which adopts the new playlist and hands it to the audio
 * service through syncServicePlaylist. onStart binds the service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so every receiver callback happens
 * between those two calls. Row context menus start cache downloads, show a track-info dialog
 * filled by background tasks, share text, or set a track as a system sound after a write-settings
 * and storage-permission chain. Shuffle and repeat modes are kept in shared preferences and
 * override whatever a loaded playlist carries.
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

import com.EltaLio.AudioService.PlayerState;
import com.EltaLio.CacheItem.CacheState;
import com.EltaLio.Playlist.RepeatMode;
import com.EltaLio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity providing playback controls for an audio playlist.
 */

public class Audio102656 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Last text passed to setTrackTitle; saved and restored with the instance state, and compared
	 * against the no_track string to decide whether a new now-playing text may overwrite it.
	 */
	private String statusText;
	/**
	 * Filled in from the binder in onServiceConnected and cleared in onDestroy; it stays set after
	 * onServiceDisconnected, so callers also check isPlayingCurrentPlaylist or serviceBound where
	 * the bond matters.
	 */
	private AudioService audioService;
	/**
	 * Non-null only between onStart and onStop; the null check in onStart keeps the receiver from
	 * being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, the cache actions in onContextItemSelected fall back to starting
	 * AudioCacheService with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate and used for every register and unregister call, so all three receivers
	 * only see in-process broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop, which makes its doInBackground loop stop at the next
	 * isCancelled check.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState to fill the fields and read the scroll offset.
	 */
	private View trackInfoView;
	/* package */ int trackInfoScrollY;
	/* package */ String trackInfoTitle;
	/* package */ String trackInfoAlbum;
	/* package */ String trackInfoArtist;
	/* package */ String trackInfoYear;
	/* package */ String trackInfoShoutcast;
	/* package */ String trackInfoDescription;
	/* package */ AudioItem pendingItem;
	/* package */ TrackInfoTask infoTask;
	/* package */ volatile String lastBadHtml;
	/**
	 * Chooses the playlist source: true means the manager service loads or expands it, false means
	 * onCreate builds it from resource arrays; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null while the menu has not been created or refresh was removed;
	 * startRefreshAnimation expands its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that a refresh animation was requested before refreshItem existed, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/* package */ boolean showingTrackInfo;
	/**
	 * The playlist this screen shows; on service connection it can be replaced by the service's
	 * own instance of the same playlist so both share current index and state.
	 */
	private Playlist playlist;
	private CacheRequest cacheLoader;
	/**
	 * Looked up again on each refreshPlayerUi and set to null in onStop, which also ends the
	 * progressUpdater polling loop.
	 */
	private SeekBar seekBar;
	/**
	 * Views below are found lazily by the setters that use them and cached here; trackTitleView is
	 * reset to null to force a fresh lookup.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/* package */ int themeId = -1;
	/**
	 * Request code of the system-sound action in progress (1 ringtone, 2 notification, 3 alarm) or
	 * -1 when none; always set and cleared together with pendingTrackPosition.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Playlist row the pending system-sound action applies to, or -1; read back in
	 * onActivityResult and onRequestPermissionsResult.
	 */
	private int pendingTrackPosition = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Applied to play, pause, prev, next and the time and title texts; applyThemeColors replaces
	 * it with a theme or palette color.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Applied to the shuffle and repeat indicators when their mode is off, and derived from
	 * primaryColor by applyThemeColors.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop's unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart does not bind again while a connection is still
	 * pending; onStop clears it with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * These four flags gate both the context menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Flipped by each titleBlinker tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created on the thread that constructs the activity; background track-info listeners post
	 * their UI work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1; consumed once by
	 * refreshPlaylistView or onServiceConnected, which reset it to -1.
	 */
	private int autoPlayTrack = -1;
	private static boolean sInitialized = true;
	/**
	 * Rotation of the default display as read in onCreate, -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Shared by all instances of this activity; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentReachability parentResolver = new AndromoActivity.ParentReachability();

	public Audio102656() {
		super();
	}

	/**
	 * Builds the share text for one item: the title, then artist, album and year in parentheses
	 * with empty parts skipped, then the URI for remote items, all wrapped in the listening_to
	 * string. For title "Song", no artist, album "Best" and year "1999" the inner text is "Song
	 * (Best, 1999)". A null item formats an empty string.
	 */
	private String describeItem(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				text = name;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean info = false;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if ((hasArtist || hasAlbum || hasYear)) {
					info = true;
				}
				if (info) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// The URI is appended only when the item has a title; without one the next branch
				// uses the URI alone and ignores artist, album and year.
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Applies the chosen sound only once WRITE_EXTERNAL_STORAGE is granted. The request code and
	 * row are stored first so onRequestPermissionsResult, or the rationale dialog's OK button, can
	 * find them later; when the permission is already held the sound is set at once and the
	 * pending pair is cleared.
	 */
	private void applySoundWithPermission(int requestCode, int position) {
		pendingPermissionCode = requestCode;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingPermissionCode, which equals requestCode
							// here, because the listener runs after this method has returned.
							ActivityCompat.requestPermissions(Audio102656.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Declining, dismissing or any other button clears the pending request
							// so a later permission result cannot act on a stale row.
							pendingPermissionCode = -1;
							pendingTrackPosition = -1;
							break;
						default:
							pendingPermissionCode = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Codes 1 to 3 are the same values as the context-menu group ids and the cases in
			// onRequestPermissionsResult; any other code sets nothing but still clears the pending
			// pair.
			switch (requestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Asks the user to allow modifying system settings before a sound can be set. OK opens the
	 * system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and the pending
	 * pair stays set across that round trip so onActivityResult can resume with
	 * applySoundWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionCode = requestCode;
		pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionCode = -1;
					pendingTrackPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.EltaLio"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionCode = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * Starts the playlist manager's LOAD action for the saved JSON file with the given age limit
	 * in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.EltaLio.Audio102656.PlaylistManager.action.LOAD", null, this, Audio102656_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102656_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Tints the shuffle indicator with primaryColor when shuffling and secondaryColor otherwise;
	 * SEQUENTIAL and unknown modes also reset the icon.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int colorId = secondaryColor;
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorId = secondaryColor;
				break;
			case SHUFFLE:
				colorId = primaryColor;
				break;
			default:
				colorId = secondaryColor;
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then updates the
	 * indicator, persists the mode under PLAYLIST_MODE and shows the optional message.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			// The service list is shuffled only if its order differs from the activity list just
			// shuffled; when both fields hold the same playlist instance this skips a second
			// reshuffle. With no activity playlist the service list is always shuffled.
			serviceList.shuffleMode = mode; 
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedShuffleMode called right after returns
				// the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Picks the icon and tint for the repeat indicator: OFF shows the plain icon in
	 * secondaryColor, ONE_TRACK the repeat-one icon in primaryColor, ALL_TRACKS the plain icon in
	 * primaryColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorId = secondaryColor;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorId = secondaryColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorId = primaryColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				colorId = primaryColor;
				break;
			default:
				colorId = secondaryColor;
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
				return;
			}
			// This filter replaces the theme-color filter set in the ALL_TRACKS case, so the final
			// tint there is primaryColor with SRC_IN.
			imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the activity playlist, refreshes the indicator, persists
	 * it under REPEAT_MODE and shows the optional message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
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

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play and pause. A true argument is demoted to false when the service is
	 * not holding this playlist, so another screen's playback shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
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
	 * True when the URL is non-null and differs from lastBadHtml; a null URL gives false, which
	 * sends live streams straight to empty metadata in onPrepareDialog.
	 */
	private boolean isNewHtml(String url) {
		boolean newHtml = false;
		if (url != null && !url.equals(lastBadHtml)) {
			newHtml = true;
		}
		return newHtml;
	}

	/**
	 * Finishes a live-stream info fetch: clears the task fields at once, then on the handler
	 * thread removes progress dialog 3, fills the track-info fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastMetadata = "";
					// Null or the empty metadata sentinel shows just the item title and leaves the
					// stream section empty so onPrepareDialog hides it.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// The fetched song title goes under the item title after two line
							// separators.
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline, any other value as online; listener
						// counts and bitrate follow on separate lines.
						shoutcastMetadata = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastMetadata += separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcastMetadata += separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcastMetadata += separator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcastMetadata += separator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcastMetadata;
					// Artist, album and year are cleared so their sections are hidden for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Null or empty messages are ignored; the shared toast is created on first use.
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

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets primaryColor and secondaryColor and tints the controls with them. An argument of -1
	 * takes the text color of the toolbar theme, and if that theme attribute is missing
	 * primaryColor keeps its previous value. secondaryColor is derived from primaryColor through
	 * the toolbar theme, or equals primaryColor when there is none. Called with -1 from onCreate
	 * and with the palette color from onToolbarSwatchReady.
	 */
	private void applyThemeColors(int colorId) {
		int id = 0;
		if (colorId == -1) {
			id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				Context themeStyle = ThemeUtils.createThemedContext(this, id);
				colorId = ThemeUtils.getTextColor(themeStyle);
				primaryColor = colorId;
			}
		} else {
			primaryColor = colorId;
		}
		secondaryColor = primaryColor;
		id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			Context themeStyle = ThemeUtils.createThemedContext(this, id);
			colorId = ThemeUtils.getSecondaryColor(themeStyle, primaryColor);
			secondaryColor = colorId;
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Reconciles cache entries for every item of the activity's playlist with the files on disk
	 * and with the service's playback state, returning a Boolean that says whether any entry
	 * changed. The activity field is dereferenced without a null check, so it must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		/* package */ Audio102656 activity;

		/* package */ CacheSyncTask() {
			super();
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean currentTrack = false;
					// Only when the service holds this playlist is its current item used for
					// matching; otherwise an empty item is matched against every row.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each step, so onStop's cancel ends it between
					// items.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							currentTrack = audioItem.matches(currentItem);
							boolean fileExists = false;
							// Items marked downloaded whose file check fails lose the flag; items
							// in state DOWNLOADED without the flag get it back when the check
							// passes, or fall back to NONE.
							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.downloaded) {
									fileExists = wifi && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									fileExists = wifi && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists();
									if (fileExists) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState itemState = item.state; 
								// Queued items start downloading only while connected, and only if
								// downloadable and not a live stream.
								if (online && itemState == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								} else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
									activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (samePlaylist) {
								if (currentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
										} else {
											activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a connected audio service only the downloaded flags are reconciled;
					// playback states are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								boolean fileExists;
								if (item.downloaded) {
									fileExists = wifi && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists();
									if (!fileExists) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									fileExists = wifi && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists();
									if (fileExists) {
										activity.cacheService.setItemDownloaded(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the task finished uncancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			Boolean changed = (Boolean)object;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream, and that a ringtone is only set on a device with a cellular
	 * radio; each failure shows a long toast. When all pass, SetRingtoneService gets the item, the
	 * playlist folder and the sound type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = getSoundTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else {
						if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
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
	 * Makes the row current in the activity playlist, then, when the adapter has an item there and
	 * the service is connected, hands the playlist to the service from position 0 without
	 * auto-play and starts its play action for that row. If not bound yet, the same intent is used
	 * to bind, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svc.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
			startService(svc);
			// Forces setTrackTitle to find the title view again on its next call.
			trackTitleView = null;
			if (serviceBound) {
				refreshPlayerUi();
			} else {
				bindRequested = true;
				bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Returns the analytics event name "audio_event".
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps one of the three RingtoneManager types to its label; any other value throws
	 * IllegalArgumentException, and every caller here passes one of those three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(id);
	}

	/**
	 * statusText is recorded even when the view is missing, so it is still saved and restored.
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

	@Override
	public final void onItemClick(int position) {
		// Negative positions come from rows no longer bound and are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id;
	 * onContextItemSelected decodes the pair. The ringtone entry also needs a cellular radio,
	 * matching the check in setRingtone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio102656_activity_title);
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
	protected boolean isParentReachable() {
		// Asks the shared static resolver with the "material" key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Code 50 is the write-settings screen started by requestWriteSettingsPermission. If the
	 * permission is now held and a request is pending, the chain continues to the
	 * storage-permission step; otherwise the pending pair is cleared. The result is always passed
	 * on to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackPosition != -1) {
					applySoundWithPermission(pendingPermissionCode, pendingTrackPosition);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play hands the activity playlist to the service
	 * and starts at the playlist's current index, or 0 without a playlist; pause and stop only
	 * need a connected service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			Intent svc;
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = 0;
					if (playlist != null) {
						position = playlist.getCurrentIndex();
					}
					svc.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
					svc.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					startService(svc);
					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svc);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svc);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist it moves to the previous track itself;
				// otherwise only the local index moves and the list is redrawn to mark the new
				// current row.
				if (isPlayingCurrentPlaylist()) {
					svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(svc);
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
				if (isPlayingCurrentPlaylist()) {
					svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(svc);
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
				String statusMessage = "";
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the
				// persisted mode.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					statusMessage = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(ShuffleMode.SHUFFLE, statusMessage);
				} else {
					statusMessage = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(ShuffleMode.SEQUENTIAL, statusMessage);
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				String statusMessage;
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// toasting the new mode each time.
				switch (mode) {
				case OFF:
					statusMessage = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, statusMessage);
					break;
				case ONE_TRACK:
					statusMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(RepeatMode.ALL_TRACKS, statusMessage);
					break;
				case ALL_TRACKS:
					statusMessage = getString(R.string.repeat_is_off);
					setRepeatMode(RepeatMode.OFF, statusMessage);
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu and the group id is the
	 * action; an id of -1 or an unknown group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Cancel caching
			case 13:
				// Cancelling a download needs the bound cache service; there is no intent fallback
				// for it.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Download and play
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Builds a PLAY intent for AudioService with the row, playlist id, manager
					// prefix, optional title and a PendingIntent that reloads the playlist file,
					// then wraps it in a PendingIntent the cache download can fire when it
					// finishes. Each PendingIntent gets a fresh request code from IdGenerator so
					// earlier ones are not replaced.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent svc;
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						svc = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
						svc.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
						svc.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							svc.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						svc.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102656_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							svc.putExtra("com.EltaLio.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio102656_PlaylistManager.createLoadIntent(this, "Audio102656_playlist.json");
						svc.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, svc, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download is requested through a DOWNLOAD intent carrying the URI and
							// auto-play PendingIntent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								svc = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
								svc.putExtra("com.EltaLio.extra.AUTOPLAY", true);
								svc.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(svc);
							}
							getAudioEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download without playing
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent svc = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
							svc.putExtra("com.EltaLio.extra.AUTOPLAY", false);
							startService(svc);
						}
					}
				}
				break;
			// Delete cached file
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent svc = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
							startService(svc);
						}
					}
				}
				break;
			// Play
			case 15:
			case 14:
				playTrack(trackIndex);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause
			case 16:
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; otherwise nothing is sent.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svc);
				}
				break;
			// Stop
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svc);
				}
				break;
			// Restart from the beginning
			case 18:
				// For the service's current track the playback seeks to 0; in every case the cache
				// entry's size is reset to 0 when the cache service is bound, and the list is
				// redrawn only if one of these happened.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (currentPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String uri = playlist.getUri(trackIndex);
							cacheService.setItemSize(uri, 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							String uri = playlist.getUri(trackIndex);
							cacheService.setItemSize(uri, 0);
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
			// Track info
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// The item waits in pendingItem while progress dialog 3 is shown;
						// onPrepareDialog for that dialog starts the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Set as ringtone
			case 1:
				if (ringtoneEnabled) {
					// The write-settings permission is checked first, always held below API 23,
					// then applySoundWithPermission checks storage; the same chain serves
					// notification and alarm with codes 2 and 3.
					if (canWriteSettings()) {
						applySoundWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			// Set as notification sound
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			// Set as alarm sound
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Share
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The share text comes from describeItem; the app-name message
							// replaces it only when it is empty.
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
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
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Sets up the controls, list and saved state before choosing the playlist source, since that
	 * choice reads the restored flags. recyclerView must be present in the layout, because it and
	 * its adapter are used without null checks here and later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio102656_activity_title);
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing the stub itself is hidden.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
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
		boolean autoPlay = false;
		if (savedInstanceState != null) {
			// autoPlay here becomes true when the track-info dialog was showing or a fetch was
			// pending; it only shortens the playlist age limit below.
			autoPlay = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = autoPlay;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				autoPlay = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is requested from the
		// saved file with an age limit of 86400000, or 0 when track info is being restored; a
		// plain playlist is built at once from the resource arrays using the persisted modes.
		// Loaded results arrive by broadcast after onStart registers the receiver.
		if (!Audio102656_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102656_track_types, R.array.Audio102656_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = 86400000;
				if (showingTrackInfo || autoPlay) {
					maxAge = 0;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio102656/playlist_116";
				builder = builder.fromResources(this, R.array.Audio102656_track_files, R.array.Audio102656_track_titles, R.array.Audio102656_track_descriptions, R.array.Audio102656_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already working, for example after a recreation; a fresh launch
			// recomputes the flags, and an expansion in progress restarts the refresh animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio102656_track_types, R.array.Audio102656_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio102656_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the colors from the toolbar theme until a palette swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info in the reused trackInfoView; its OK and cancel clear
	 * showingTrackInfo so it is not reopened after recreation. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops infoTask and drops pendingItem.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Track info
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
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
			break;
		// Progress while getting track info
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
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
		// Share is pinned as an always-shown action with its icon when shareAsAction is set,
		// otherwise removed from the menu.
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; an animation requested before
		// the menu existed starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling the info task stops a fetch whose listener would otherwise show dialogs on a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The share message prefers the service's now-playing text, ignoring the no_track
		// placeholder, plus the URI of a remote item; otherwise the playlist's current item
		// through describeItem; otherwise the app name.
		case R.id.share: {
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			result = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		// The shuffle items leave result false, so super.onOptionsItemSelected is still called for
		// them.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.refresh:
			// The list position is saved first because refreshPlaylistView restores it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getAudioEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and current track so refreshPlaylistView can restore them.
		saveListPosition();
		retainedInstance = false;
	}

	/**
	 * For dialog 2, each section's heading, divider and text are shown only when its field is
	 * non-empty, and the saved scroll offset is applied after layout through post. For dialog 3,
	 * starts the info fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;
				// Live streams use a Downloader for their page unless the URL equals lastBadHtml,
				// in which case empty metadata is shown at once.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						final TrackInfoListener infoListener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo metadata) {
								showTrackInfo(audioItem, metadata);
							}
						};
						final Downloader downloader = new Downloader(infoListener);
						infoTask = downloader;
						downloader.execute(new String[] { audioItem.uri });
					} else {
						TrackMetadata metadata = TrackMetadata.empty();
						showTrackInfo(audioItem, metadata);
					}
				} else {
					pendingItem = audioItem;
					// File tracks fill artist, album and year from the returned metadata; the work
					// is posted to the handler because the listener may run off the main thread. A
					// null result only removes the progress dialog.
					final TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo metadata) {
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										if (metadata != null) {
											trackInfoTitle = audioItem.title;
											trackInfoShoutcast = "";
											trackInfoArtist = metadata.artist;
											trackInfoAlbum = metadata.album;
											trackInfoYear = metadata.year;
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
											isNewHtml(audioItem.uri);
										}
									}
								});
							}
						}
					};
					// Assets are read through a file descriptor, prefixed with the playlist folder
					// when it is set; an IOException clears the task state and replaces the
					// progress dialog with a toast.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						infoTask = assetInfoTask;
						try {
							String filename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.unable_to_get_track_info));
									}
								});
							}
						}
					} else {
						// Other items, such as remote files, are probed by URI with a
						// StreamInfoTask.
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With no pending item only a toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showToast(getString(R.string.unable_to_get_track_info));
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
	 * not listed maps to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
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
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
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
	 * Codes 1 to 3 set the matching sound for pendingTrackPosition when the first result is
	 * granted; the pending pair is cleared afterwards in every case, including codes handled by
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * For expandable playlists, reads the manager's status: an expanded playlist is expanded
	 * again, a saved one is reloaded under the same age limit as in onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio102656_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				loadPlaylistIfStale(maxAge);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read back in onCreate. The scroll offset is captured only while
	 * the track-info dialog is showing, otherwise the last stored value is kept.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with its START action unless a bond exists or is pending, registers the
	 * three receivers with the local broadcast manager, and refreshes the player UI, which shows
	 * the idle state when the service does not hold this playlist.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.EltaLio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.EltaLio.Audio102656.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds and clears both bind flags so the next onStart binds again, unregisters the
	 * receivers and drops views that are looked up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio102656_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			// Clearing serviceBound here matters because onServiceDisconnected is not called for a
			// normal unbind.
			serviceBound = false;
			bindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A dark color of -1 leaves the controls background alone; the light color goes to
	 * applyThemeColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor) {
		if (darkMutedColor != -1) {
			toolbarColor = darkMutedColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(lightVibrantColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes; the list position lives in getPreferences, a separate
	 * per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode wins; since getSavedRepeatMode defaults to OFF, the playlist and service
	 * fallbacks apply only when no preferences object is returned. A stored name that is not a
	 * RepeatMode makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Scrolls to the saved first-visible row, or row 0 when none was saved.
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
	 * Stores the first completely visible row, with NO_POSITION mapped to 0, plus the playlist's
	 * player state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						String state = playlist.playerState.name();
						editor.putString("playerState", state);
						index = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Publishes a playlist carrying only name, source, modes and owner class as the manager's
	 * current playlist, then sends the resource array ids and file name with a request to save
	 * after expanding. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, whose
	 * handlers stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102656.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102656_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102656/playlist_116";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio102656_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102656_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102656_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102656_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102656_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102656_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, restores the scroll
	 * position, then consumes one pending auto-play request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102656);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so the track starts when the service is stopped, or
				// when it is paused on a different playlist; a service playing anything is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The playlist is passed to the manager through its static setter before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102656.PlaylistManager.action.SAVE", null, this, Audio102656_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102656_playlist.json");
		Audio102656_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Below API 23 there is no per-app write-settings permission to check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only phone type NONE returns false.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean hasRadio = true;
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasRadio = false;
			}
		}
		return hasRadio;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view if the item exists; otherwise progressWhenReady records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean progressWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		this.progressWhenReady = progressWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * On connection, reads the service from the binder, refreshes the UI and starts the blink if
	 * this playlist is paused. If the service already holds a non-empty copy of the same playlist,
	 * that instance replaces the activity's so both share one current index; if it holds none or
	 * an empty one, the activity's playlist is handed over. Then one pending auto-play request is
	 * consumed and the indicators are redrawn.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					boolean updatePlaylistIndexes = playlist.isSamePlaylist(serviceList);
					if (updatePlaylistIndexes) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Unlike autoPlayTrack, a pending auto-play of track 0 is started without
					// checking the service's state.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService itself is kept; only the bound flag changes.
			serviceBound = false;
		}
	};

	/**
	 * On connection, points the cache service at "audio_cache.dat" and passes this screen's own
	 * cache file to mergeAndDelete.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio102656_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// Hands a reloaded playlist to the service, keeping the service's current track position.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// If the service's list equals the activity's, the index fixing below is skipped;
				// a different, unrelated playlist makes the method return without handing anything
				// over.
				Playlist.prepare();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only when the item there is the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item and then by URI. For example, a track at index 3 of the old list
					// found at index 5 of the new list makes 5 current.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state before it replaces the service's
				// list with playback restarting from position 0.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only when the service is connected and holds the same playlist as this screen; most UI
	 * updates depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results; LOADED and EXPANDED adopt the manager's current
	 * playlist with the persisted modes applied, so preferences override what the file contained.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it reflects whether the
				// service had no list or the previous one.
				boolean updatePlaylistIndexes = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio102656_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved back straight away; the expanded case skips this
					// because the expand request already asked for a save.
					savePlaylist();
					if (updatePlaylistIndexes) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlayerState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is built anew by expanding it.
				expandPlaylist();
			} else if ("com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlaylistIndexes = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio102656_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updatePlaylistIndexes) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.EltaLio.Audio102656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.EltaLio.Audio102656.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only an expansion error stops the refresh animation; an unknown status name
					// makes valueOf throw IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Turns service broadcasts into UI updates; every broadcast is ignored while the service holds
	 * a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState; a missing one makes valueOf throw.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
				// Preparing resets the seek bar and elapsed time and shows the pause button,
				// Playing refreshes everything, Paused starts the blink, and Stopped resets times
				// and clears the title unless it already shows no_track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				}
				// The list is redrawn after any state change so each row can show its new play
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only once refreshPlayerUi has found the seek bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, a real title is blanked unless
				// no_track is already shown, matching the Stopped state handling.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == PlayerState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Stops blinking the elapsed time and leaves it shown.
	private void stopTitleBlink() {
		// Does nothing until currentTimeView has been looked up by setCurrentTime.
		if ((titleBlinker != null && currentTimeView != null)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick alternates the elapsed-time view between visible and invisible; the timing belongs
	 * to BlinkTimer.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Finds the seek bar again and fills it from the service when it holds this playlist: max and
	 * progress come from duration and position, with -1 shown as "0:00", and a one-second progress
	 * poll starts while playing. Otherwise the controls go idle and the title shows no_track.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text is shown only when no title is shown yet, so
					// text set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String currentTime;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					currentPosition = audioService.getDuration();
					if (currentPosition != -1) {
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						currentTime = "0:00";
					}
					setTotalTime(currentTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is playing; the
						// elapsed label follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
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
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing; it stops once playback stops or
	 * onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition;
					String currentTime;
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(currentPosition);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
}
