/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and drives a bound
 * AudioService by sending it action intents, mirroring its state in play and pause buttons, a seek
 * bar, time labels and a track title. A plain playlist is built straight from resource arrays; an
 * expandable one is loaded, expanded and saved through Audio102620_PlaylistManager, whose results
 * arrive as local broadcasts that PlaylistManagerReceiver handles. Binding and receiver
 * registration happen in onStart and are undone in onStop. Per-track context menus offer track
 * info, sharing, caching, playback and ringtone, notification or alarm assignment; assignment
 * passes a write-settings check and a storage permission request, and carries its request across
 * those asynchronous steps in pendingRequestCode and pendingTrackIndex. Shuffle and repeat choices
 * persist in a shared preferences file and take precedence over the playlist's own values.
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
import android.text.format.DateUtils;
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

public class Audio102620 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request codes handed to requestPermissions; onRequestPermissionsResult maps each back to a
	 * RingtoneManager type, and setTrackAsSound uses the same values to choose the type when
	 * permission is already held.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings page, checked in onActivityResult; it is kept
	 * distinct from 1 to 3 so the two result paths never collide.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The sound-assignment request in flight, kept across the settings page and the permission
	 * dialogs; -1 in both fields means nothing is pending, and the cancel, negative-button and
	 * permission-result paths reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Preferences file holding the user's shuffle and repeat choices under the two keys below;
	 * written by setShuffleMode and setRepeatMode and read first by resolveShuffleMode and
	 * resolveRepeatMode.
	 */
	private static final String PREFS_FILE = "com.EltaLio.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Last text put into the track title, kept even when the view is missing so
	 * onSaveInstanceState can store it; several paths compare it with the no_track string to
	 * decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * -1 means not resolved yet; onCreate resolves it once and the share paths use it to look up
	 * the app name.
	 */
	int themeId = -1;
	private int toolbarColor;
	private PlayerType playerMode = PlayerType.STREAM;
	private static boolean startPlaybackEnabled = true;

	private Toast toast = null;

	/**
	 * Both are overwritten by applyThemeColors at the end of onCreate and again when toolbar
	 * colors arrive; accentColor tints the playback controls and texts, iconColor the shuffle and
	 * repeat indicators.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * bindRequested is set before bindService so onStart does not issue a second bind while the
	 * first is pending; serviceBound turns true only in onServiceConnected, and onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Switches for the per-track context menu; onCreateItemContextMenu adds an entry only when its
	 * switch is on, and onContextItemSelected checks the switch again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Set only by cacheServiceConnection; while it is null, the download and delete actions fall
	 * back to startService intents and the cancel action does nothing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheRequest playlistLoadTask;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Phase of the blinking elapsed-time label: each tick of timeBlinker shows the label when this
	 * is true, hides it otherwise, then flips it, so two ticks make one blink.
	 */
	private boolean timeVisibilityToggle = false;
	/**
	 * Blinks the elapsed time while playback is paused; the paused state starts it and
	 * stopTimeBlink halts it and forces the label visible again.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeVisibilityToggle) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisibilityToggle = !timeVisibilityToggle;
			}
		}
	});

	/**
	 * Cancelled and dropped in onStop so it cannot outlive the started state.
	 */
	private PlaylistSyncTask playlistSyncTask;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	/**
	 * playlistExpandable chooses between the resource-built playlist and the manager-driven one;
	 * autoPlayTrack holds an index from the launching intent, -1 meaning none, and autoPlayFirst
	 * requests track 0; both are consumed once.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	/**
	 * refreshNeeded decides whether the options menu keeps the refresh item; actionProgressPending
	 * remembers a request to expand its action view made before the menu existed, which
	 * onCreateOptionsMenu replays.
	 */
	private MenuItem refreshMenuItem;
	private boolean actionProgressPending;
	private boolean refreshNeeded;

	/**
	 * Uri of a stream whose metadata request is skipped; isNewBadHtml compares against it and it
	 * travels through the saved instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Contents of the track-info dialog (id 2), filled by showTrackInfo and saved and restored
	 * with the instance state so the dialog can be rebuilt after recreation; pendingAudioItem is
	 * the item whose metadata is being fetched while the progress dialog (id 3) shows.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask metadataTask;
	AudioItem pendingAudioItem;

	/**
	 * Gates the ringtone, notification and alarm menu actions: when it returns false they go
	 * through requestWriteSettingsPermission before setTrackAsSound.
	 */
	private boolean canWriteSettings() {
		// System settings can always be written below API 23; from Marshmallow on it needs the user's permission
		boolean canDrawOverlays = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canDrawOverlays = Settings.System.canWrite(this);
		return canDrawOverlays;
	}
	/**
	 * Stores the pending request, asks the user to confirm, and on OK opens the system page for
	 * this package's write-settings access; the outcome returns through onActivityResult with
	 * REQUEST_WRITE_SETTINGS. Cancel, any other button or dismissing the dialog clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Explain why we need permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// If an activity wants to modify system settings, it needs the WRITE_SETTINGS permission
								// Go to the settings page to allow it
								Intent allowSetting = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI points the settings page at this app's own
								// entry.
								allowSetting.setData(Uri.parse("package:com.EltaLio"));
								startActivityForResult(allowSetting, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	/**
	 * Second stage of sound assignment: it records the request, then either asks for storage
	 * permission, showing a rationale dialog first when the system says one is due, or starts the
	 * assignment at once when permission is already granted. The request code doubles as the
	 * permission request code, so onRequestPermissionsResult can tell which sound type to set.
	 */
	private void setTrackAsSound(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Check for WRITE_EXTERNAL_STORAGE permission
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShow) {
				// Explain why we need permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Show the system permission request
										ActivityCompat.requestPermissions(Audio102620.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Show the system permission request
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has been granted. Continue as usual.
			switch (requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is complete here, so nothing is left pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart through its which argument; back
		// presses and outside taps reach cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setTrackAsSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		// event name and title for analytics
		final String eventName = getEventName();
		final String activityTitle = getActivityTitleForAnalytics();
	}
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id holds the track position; -1 skips the switch and goes to the superclass.
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingAudioItem = audioItem;
							// showDialog(3) opens the progress dialog, and onPrepareDialog for id
							// 3 starts the metadata fetch for pendingAudioItem.
							showDialog(3);
						}
					}
					return true;
				case GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setTrackAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						}
					}
					return true;

				case GROUP_NOTIFICATION_SOUND:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setTrackAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
						}
					}
					return true;

				case GROUP_ALARM_SOUND:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setTrackAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
						}
					}
					return true;

				case GROUP_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								if (0 == message.length()) {
									// Couldn't get the now playing text - use generic text
									message = getString(R.string.listening_to, ThemeResolver.getAppName(Audio102620.this, themeId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(Audio102620.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio102620.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (null != intent) {
							startActivity(intent);
						}
					}
					return true;

				// Both play groups start the selected track through playTrack.
				case GROUP_PLAY:
				case GROUP_PLAY_NOW:
				{
					playTrack(index);
					// event name and title for analytics
					final String eventName = getEventName();
					final String activityTitle = getActivityTitleForAnalytics();
				}
				return true;

				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; otherwise the selection is consumed without effect.
				// startPosition and auto-play are reset before the action is sent.
				case GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					return true;
				case GROUP_STOP:
				{
					if (audioService != null && playlist != null) {
						final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				return true;

				// Queues a download of the track and passes the cache service an autoplay
				// PendingIntent that sends the PLAY action for this index, with the playlist id,
				// title and a second PendingIntent for reloading the playlist file. Live streams
				// and items that are not downloadable are ignored.
				case GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// The platform shares PendingIntents whose intents and request
								// codes match, so each getService call here takes its own code
								// from IdGenerator.next().
								final int pendingId = IdGenerator.next();
								Playlist prevList = playlist;
								String prevEpTitle = audioItem.title;
								Intent autoplayIntent = new Intent("com.EltaLio.audio.action.PLAY",
										null, this, AudioService.class);
								autoplayIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
								autoplayIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
								if (prevList != null) {
									autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", prevList.id);
								}
								autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
										Audio102620_PlaylistManager.getPrefix());
								if (prevEpTitle != null && !prevEpTitle.isEmpty()) {
									autoplayIntent.putExtra("com.EltaLio.extra.TITLE", prevEpTitle);
								}

								Intent refreshIntent = Audio102620_PlaylistManager.createLoadIntent(this,
										"Audio102620_playlist.json");
								autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(),
												refreshIntent, 0));

								PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
										pendingId, autoplayIntent, 0);
								if (autoplayPendingIntent != null) {
									// With the cache service bound, the download is requested
									// directly; otherwise the same request goes out as a DOWNLOAD
									// intent with the autoplay flag set.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
									} else {
										Intent cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
										startService(cacheIntent);
									}
									// event name and title for analytics
									final String eventName = getEventName();
									final String activityTitle = getActivityTitleForAnalytics();
								} else {
									Toast.makeText(Audio102620.this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					return true;
				case GROUP_DOWNLOAD_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;

				case GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Plain download: the same two routes as above, but with the autoplay
							// flag false and no PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					return true;
				case GROUP_DELETE_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				// For the track the service is playing, it also seeks to 0 and calls
				// setItemSize(uri, 0) when the cache service is bound; for any other track it only
				// makes that cache call, which needs the cache service. The list redraws only when
				// one of these happened.
				case GROUP_RESET_POSITION:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter listAdapter = trackList.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102620_activity_title);
		
		// Inflate player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout, so later lookups by that
			// layout's ids still find its views.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other controls are only wired to onClick.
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
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// Initialize track list
		trackList = (RecyclerView) findViewById(R.id.recycler);

        // content changes do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

		// Set when a track-info request was in flight during recreation; together with
		// showingTrackInfo it forces a maxAge of 0 below.
		boolean expandPlaylist = false;
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		// Restores the track-info dialog data, status text and refresh-action flags written by
		// onSaveInstanceState; missing keys yield null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				expandPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to auto-play, consumed once by refreshList or onServiceConnected.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// Three start paths: while no load is running, a plain playlist is built from the resource
		// arrays at once, or an expandable one is loaded from its json file; while a load is
		// already running, the result will arrive through PlaylistManagerReceiver, so only the
		// flags are set here.
		if (!Audio102620_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102620_track_types, R.array.Audio102620_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same name and builder settings that expandPlaylist uses for its template
				// playlist.
				builder.name = "Audio102620/playlist_54";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio102620_track_files,
						R.array.Audio102620_track_titles,
						R.array.Audio102620_track_descriptions,
						R.array.Audio102620_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = resolveShuffleMode();
				resourceBuilder.repeatMode = resolveRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			} else {
				refreshNeeded = true;
				long maxAge;
				// Example: restoring an open track-info dialog passes a maxAge of 0; a normal
				// start passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
				if (expandPlaylist || showingTrackInfo) {
					maxAge = 0;
				} else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio102620_track_types, R.array.Audio102620_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio102620_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}

		// -1 means no toolbar text color is known yet, so applyThemeColors reads it from the
		// toolbar theme.
		applyThemeColors(-1);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (actionProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.share: {
				String message = "";
				// Prefers the service's now-playing text, skipped when it equals the no_track
				// placeholder, and appends the uri for remote items; with no service track it
				// falls back to the playlist's current item, and finally to a generic line with
				// the app name. Example: title "Song" on a remote item gives the listening_to text
				// for "Song", a space, then the uri.
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (0 == message.length()) {
					// Couldn't get the now playing text - use generic text
					message = getString(R.string.listening_to, ThemeResolver.getAppName(Audio102620.this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
				break; }

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break; }

			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				// event name and title for analytics
				final String eventName = getEventName();
				final String activityTitle = getActivityTitleForAnalytics();
				result = true;
				break;

			// result stays false for the shuffle items, so super.onOptionsItemSelected is
			// consulted as well.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			// This item always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
				result = false;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
            Intent intent =  new Intent("com.EltaLio.audio.action.START",
                    null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is null-checked, and onStop nulls it after unregistering, so a receiver is
		// never registered twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.EltaLio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102620.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingAudioItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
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
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio102620_PlaylistManager.getStatus(Audio102620.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onToolbarSwatchReady(final int alphaColor, final int textColor) {
		// Called when the toolbar swatch simple colors are ready
		if (alphaColor != -1) {
			toolbarColor = alphaColor;
			LinearLayout controls = (LinearLayout) (findViewById(R.id.music_controls));
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio102620_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (playlistSyncTask != null) {
			playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}

		// Unbind from the Service without stopping it
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Also clears actionProgressPending, so a pending refresh animation is not replayed after
		// restart.
		hideRefreshAction();
	}
	@Override
	public void onDestroy() {
		// Cancels any running metadata fetch and stops the blinker before the activity is
		// destroyed.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		timeBlinker.stop();
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int currentIndex = 0;
				if (playlist != null) {
					currentIndex = playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", currentIndex);
				serviceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				// event name and title for analytics
				final String eventName = getEventName();
				final String activityTitle = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter listAdapter = trackList.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = trackList.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// shuffle toggle
			if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// repeat toggle
			final Playlist.RepeatMode mode = resolveRepeatMode();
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
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio102620_activity_title);
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Created with the activity, so posted work runs on the main thread; showTrackInfo and
	 * onPrepareDialog use it for dialog and toast work.
	 */
	private final Handler handler = new Handler();
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						// Add action buttons
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = dialogBuilder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				// Nothing is filled unless showTrackInfo marked the data ready and the view
				// exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				// set data
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Each optional section (artist, album, year, stream info, description) shows its
				// heading, divider and text only when its value is non-empty, and hides all three
				// otherwise.
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted so the scroll runs after the new text is laid out, restoring
							// the saved trackInfoScrollY.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				final AudioItem item = pendingAudioItem;
				// With no item to query, an error toast is posted and no task starts.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showToast(getString(R.string.metadata_error));
							}
						});
					}
					return;
				}
				if (item.type.isLiveStream()) {
					TrackInfoListener cb;
					// A stream whose uri equals lastBadHtml skips the network request and shows
					// empty metadata.
					if (isNewBadHtml(item.uri)) {
						// get shoutcast info
						pendingAudioItem = item;
						cb = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo result) {
								showTrackInfo(item, result);
							}

							// Failure clears the task and passes null, which showTrackInfo treats
							// the same as missing metadata.
							public void onTaskFailed() {
								metadataTask = null;
								showTrackInfo(item, null);
							}
						};
						Downloader shoutcastTask = new Downloader(cb);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					} else {
						// skip the request for a stream that previously returned bad html
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingAudioItem = item;
					TrackInfoListener cb = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							showTrackInfo(item, result);
						}

						public void onTaskFailed() {
							metadataTask = null;
							showTrackInfo(item, null);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(cb);
						metadataTask = assetTask;
						try {
							String mediaPath = item.uri;
							// Example: playlist folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder opens the uri as it is.
							final String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								mediaPath = folder + "/" + mediaPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(mediaPath);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showToast(item.title + ": " + getString(R.string.metadata_error));
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(cb);
						metadataTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
				break;

			default:
		}
	}

	/**
	 * Views are looked up lazily and cached in fields; onStop nulls trackTitleView and seekBar so
	 * the next call looks them up again.
	 */
	private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}
	private void setCurrentTime(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text still survives in the
		// saved instance state.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Syncs the seek bar, times, title and buttons with the service. Controls are live only while
	 * the service plays this activity's playlist; otherwise everything resets to 0:00, the
	 * no_track title and a disabled seek bar. The title is replaced only when no title view is
	 * cached or the current text is null or the no_track placeholder, so other text such as error
	 * messages stays.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (null == trackTitleView || null == statusText
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 from the service means no position yet, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-per-second progress updates; progressUpdater keeps
						// rescheduling itself while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. Only user drags seek, and only while
				// this playlist is playing, but the elapsed-time label follows the drag
				// regardless.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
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
				stopTimeBlink();
				RecyclerView.Adapter listAdapter = trackList.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Shows exactly one of play and pause: pause only when isPlaying is true and the service plays
	 * this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean playing = false;
		if (isPlaying && isPlayingCurrentPlaylist()) {
			playing = true;
		}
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
	 * Halts the blinker and forces the label visible, in case a blink left it hidden; does nothing
	 * until the label has been looked up.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Ignores all broadcasts while the service plays another playlist. State changes set the
	 * buttons, seek bar and blinking time for each state and then redraw the list; position
	 * broadcasts move the seek bar, text broadcasts set the title, and error broadcasts show their
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// It's for another playlist
				return;
			}
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or names no PlayerState.
				switch ((AudioService.PlayerState.valueOf(stateName))) {
					case Preparing: {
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
					}
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Paused keeps the position but blinks the elapsed time until play resumes.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// reset title...
						if (statusText == null
								|| statusText.equals(getString(R.string.no_track))) {
							break;
						}
						setTrackTitle("");
						break;
					}
				}
				RecyclerView.Adapter listAdapter = trackList.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}

			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Show title. If there is no title, show the 'no track' message
				String titleFromAction = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and a real title is
				// shown, matching the Stopped branch; a null or empty text becomes the no_track
				// placeholder.
				if (titleFromAction != null && titleFromAction.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						titleFromAction = "";
					}
				} else {
					titleFromAction = getString(R.string.no_track);
				}
				setTrackTitle(titleFromAction);
			} else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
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
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * On connect it takes the service from the binder, refreshes the UI and reconciles playlists:
	 * if the service holds a non-empty playlist that isSamePlaylist of ours, the activity adopts
	 * the service's instance along with its current index; if the service has none or an empty
	 * one, it receives ours. A pending AutoPlayTrack plays only when the service is stopped, or
	 * paused on another playlist, and is consumed either way.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the service; get its instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused player restarts the blinking time on reconnect, since the Paused broadcast
			// may have gone out while no receiver was registered.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
							if (listAdapter != null) {
								listAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
			// Icons are refreshed last, once the service can also answer for the modes.
			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connect it keeps the cache service from the binder, then calls selectFile with the shared
	 * cache file name and mergeAndDelete with this screen's own file name, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the service; get its instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio102620_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoadTask = null;
		}
	};
	/**
	 * Puts the in-memory playlist into the manager's static setLoadedPlaylist slot before starting
	 * the SAVE action that names the json file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.EltaLio.Audio102620.PlaylistManager.action.SAVE",
				null, this, Audio102620_PlaylistManager.class);
		saveIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102620_playlist.json");
		Audio102620_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Seeds the manager with a template playlist carrying this screen's name, saved modes and
	 * owner class, then asks it to expand the four resource arrays and save the result to the json
	 * file; the reply arrives as PLAYLIST_EXPANDED or ERROR, and the refresh action view stays
	 * expanded until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.EltaLio.Audio102620.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio102620_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102620/playlist_54";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio102620_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio102620_track_files);
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio102620_track_titles);
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio102620_track_descriptions);
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio102620_track_types);
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102620_playlist.json");
		expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}
	/**
	 * Creates the adapter on the first call and later swaps in the current playlist, restores the
	 * scroll position, then consumes an auto-play request: the requested track, or track 0 for
	 * autoPlayFirst, plays only when the service is stopped or paused on another playlist. While
	 * the service is unbound, nothing is consumed here and onServiceConnected handles it.
	 */
	private void refreshList() {
		// update playlist adapter...
		if (trackList == null) return;
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102620));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					// auto-play selected track
					playTrack(autoPlayTrack);
				}
				// The request is consumed even when playback was not started, so it never fires
				// later.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					// auto-play first track
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Stores the first fully visible row in the activity's private preferences, 0 when no row is
	 * fully visible, along with the playlist's player state and current index;
	 * restoreScrollPosition reads back only listIndex. commit writes synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
				// no item is fully visible
				firstCompletelyVisibleItemPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs == null) return;

			SharedPreferences.Editor state = prefs.edit();
			if (state == null) return;

			state.putInt("listIndex", firstCompletelyVisibleItemPosition);

			if (playlist != null) {
				state.putString("playerState", playlist.playerState.name());
				state.putInt("currentTrack", playlist.getCurrentIndex());
			}

			state.commit();
		}
	}
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Asks the manager to load the json playlist with the given age limit in milliseconds; the
	 * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.EltaLio.Audio102620.PlaylistManager.action.LOAD", null,
				this, Audio102620_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME",
				"Audio102620_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	
	/**
	 * Lower-cases the type name, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Reschedules itself every second only while the service reports playing, so the chain ends on
	 * pause, on stop, or once onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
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
	};
	/**
	 * textColor -1 means no toolbar swatch yet: the accent then comes from the toolbar theme's
	 * text color, or keeps its earlier value when no toolbar theme resolves. The icon color is the
	 * theme's secondary color derived from the accent, and equals the accent when there is no
	 * theme. The playback buttons and texts take the accent; the shuffle and repeat indicators
	 * take the icon color.
	 */
	private void applyThemeColors(final int textColor) {
		if (textColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (0 != theme) {
				Context toolbarTheme = ThemeUtils.createThemedContext(this, theme);
				int c = ThemeUtils.getTextColor(toolbarTheme);
				accentColor = c;
			}
		} else {
			accentColor = textColor;
		}

		iconColor = accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != theme) {
			Context toolbarTheme = ThemeUtils.createThemedContext(this, theme);
			int action = accentColor;
			int c = ThemeUtils.getSecondaryColor(toolbarTheme, action);
			iconColor = c;
		}

		ImageView playButton = (ImageView) (findViewById(R.id.play));
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) (findViewById(R.id.pause));
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)(findViewById(R.id.track_title));
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView timeCurrentView = (TextView)(findViewById(R.id.time_current));
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) (findViewById(R.id.prev));
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) (findViewById(R.id.next));
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) (findViewById(R.id.indicator_shuffle));
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) (findViewById(R.id.indicator_repeat));
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView)(findViewById(R.id.time_total));
		if (timeTotalView != null) {
			timeTotalView.setTextColor(accentColor);
		}
	}
	/**
	 * Final step of sound assignment: it refuses with a toast when external storage is not
	 * mounted, there is no playlist, the index is invalid, the item is a live stream, or a
	 * ringtone is asked for on a device without a phone. Otherwise it starts SetRingtoneService
	 * with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int soundType) {
		final boolean mounted = isExternalStorageMounted();
		if (!mounted) {
			// getSoundTypeName throws for any type other than the three RingtoneManager constants,
			// and the callers here pass only those.
			final String msg = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(Audio102620.this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String msg = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType));
					Toast.makeText(Audio102620.this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio102620.this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Audio102620.this, SetRingtoneService.class);
				intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			} else {
				Toast.makeText(Audio102620.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio102620.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Moves the playlist's current index, then, if the adapter has an item at that index and the
	 * service is available, hands it this playlist and sends the play action with the index.
	 * trackTitleView is cleared so updatePlaybackUi replaces the title with the new now-playing
	 * text; when the service is not bound yet, the same intent binds it and onServiceConnected
	 * refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist !=null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)(trackList.getAdapter());
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent start = new Intent(audioService.getPlayAction(), null,
					Audio102620.this, audioService.getClass());
			start.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
			startService(start);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(start, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	/**
	 * OFF shows the plain repeat icon in the muted icon color; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both tinted with the accent so an active mode stands out.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) (findViewById(R.id.indicator_repeat));
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and stores it
	 * under REPEAT_MODE_KEY, which resolveRepeatMode reads first; a toast appears only for a
	 * non-empty message, and the menu paths pass null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist !=null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) (findViewById(R.id.indicator_shuffle));
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Sets the mode on the local playlist and the service's playlist and reshuffles each for
	 * SHUFFLE; the service's copy is left unshuffled when hasSameOrder reports it already matches
	 * the local one. The mode is then stored under PLAYLIST_MODE_KEY for resolveShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist !=null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameTracks = false;
				if (playlist != null) {
					if (servicePlaylist.hasSameOrder(playlist)) {
						sameTracks = true;
					}
				}
				if (!sameTracks) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle Mode submenu
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				MenuItem currentShuffleModeItem = shuffleMenu.findItem(
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (currentShuffleModeItem != null) {
					currentShuffleModeItem.setChecked(true);
				}
			}
		}
		// Repeat Mode submenu
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem currentRepeatModeItem = repeatMenu.findItem(repeatModeItemId);
				if (currentRepeatModeItem != null) {
					currentRepeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Example: title "Song", artist "A" and album "B" give "Song (A, B)"; a remote item adds a
	 * space and its uri; with no title only the uri is used. The result is always wrapped in the
	 * listening_to string, even when the message is empty.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String message = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				message = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					message += " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				}
				if (item.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}
	/**
	 * Reuses a single Toast and only changes its text; null or empty messages are ignored.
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
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotationValue = -1;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// remember that the instance is being retained across a configuration change
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Called with null or empty metadata when nothing is available. Task state is cleared at once;
	 * then, on the handler, the progress dialog is removed, the dialog fields are rebuilt and
	 * dialog 2 is shown, where onPrepareDialog copies them into the view.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata meta) {
		metadataTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			final AudioItem audioItem = item;
			final TrackMetadata trackMetadata = meta;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					TrackMetadata metadata = trackMetadata;
					String shoutcastInfo;
					// TrackMetadata.empty() is compared by identity, so only that shared instance
					// counts as having no stream data.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Tune" produce "Radio", a
						// blank line, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						shoutcastInfo = getString(
								metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += newLine +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners);
						shoutcastInfo += newLine +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners);
						shoutcastInfo += newLine +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners);
						shoutcastInfo += newLine +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// New data starts the dialog scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's static loaded playlist, reapply the saved
	 * modes, reconcile with the service through selectPlaylist and refresh the list; LOADED also
	 * saves it back and resyncs the controls, while EXPANDED ends the refresh animation.
	 * NOT_LOADED starts an expansion, and ERROR with status ERROR_EXPANDING ends the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced, so it compares the service
				// against the old list; a service with no playlist also counts as current.
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						isCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedList = Audio102620_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectPlaylist(playlist);
					refreshList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					savePlaylist();
					if (isCurrentPlaylist) {
						// audioService is non-null here, because isCurrentPlaylist can only be
						// true when it is.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// sync the track list UI...
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						final AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// try expanding
				expandPlaylist();
			} else if ("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						isCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedList = Audio102620_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectPlaylist(playlist);
					refreshList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.EltaLio.Audio102620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.EltaLio.Audio102620.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra(
						"com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
					}
				}
			}
		}
	}
	// Hands the new playlist to the service, keeping the service's current track selected when it is the same list
	private void selectPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Both callers assign the new list to playlist before calling, so this compares
				// the service list with newPlaylist. When they differ but name the same playlist,
				// the current index is recovered in the new list: the service's own index if it
				// still points at the playing item, else a match by item, then by uri.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// Copies the service's player state onto the new list so its rows show the live
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * If the refresh item exists, its action view expands now; otherwise actionProgressPending
	 * stays true and onCreateOptionsMenu expands it later.
	 */
	private void showRefreshAction() {
		actionProgressPending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			actionProgressPending = false;
		}
	}
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		actionProgressPending = false;
	}
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}
	/**
	 * Defaults to SEQUENTIAL when nothing is stored; Enum.valueOf throws if a stored name matches
	 * no mode.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String modeString = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeString);
		}
		return result;
	}
	/**
	 * Defaults to OFF when nothing is stored, with the same valueOf rule as the shuffle mode.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String modeString = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeString);
		}
		return result;
	}
	/**
	 * The saved preference wins; the fallbacks to the playlist, the service and SEQUENTIAL apply
	 * only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode result = loadSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}

		}
		return result;
	}
	/**
	 * Same precedence as resolveShuffleMode, ending in OFF.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}

		}
		return result;
	}

	/**
	 * True for any non-null uri other than lastBadHtml; a null uri counts as not new.
	 */
	private boolean isNewBadHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	/**
	 * True only when the cache service is bound and the file it maps this name to exists on disk.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}
	/**
	 * The test used before routing controls to the service: it needs both the service and a
	 * playlist, and isSamePlaylist must match.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}
	/**
	 * Assumes a phone when no TelephonyManager is returned; reports none only for PHONE_TYPE_NONE,
	 * as on devices without a cellular radio.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm !=null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}
	/**
	 * MEDIA_MOUNTED is the state in which external storage is readable and writable.
	 */
	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	// Brings the cache state of the playlist's items in line with the files and the player
	final class PlaylistSyncTask extends AsyncTask {
		Audio102620 activity;

		/**
		 * Walks the playlist on a background thread and fixes each uri's cache entry; returns
		 * whether anything changed so onPostExecute can redraw the list on the UI thread. The
		 * loops check isCancelled, so onStop's cancel ends them early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, currentItem is AudioItem.empty(), so no row counts as
					// the current item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded flag is cleared when storage is unavailable or the
								// file is gone; an entry in DOWNLOADED state without the flag is
								// confirmed when the file exists and reset to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads restart while connected, except for live
								// streams and items that are not downloadable; stale PLAYING or
								// STREAMING states on rows that are not the live track become
								// STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The live track gets STREAMING, PLAYING or PAUSED from the player; a
							// stopped player leaves its entry unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player only the downloaded-file checks run, and each
					// repaired entry marks the list changed.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list redraws only when the task was not cancelled and some entry changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter listAdapter = activity.trackList.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Group ids of the per-track context menu entries; onContextItemSelected dispatches on them
	 * while the item id carries the track position.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_DOWNLOAD_CANCEL = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_NOW = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;
}
