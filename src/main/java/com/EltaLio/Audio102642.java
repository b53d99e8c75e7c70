/*
 * Shows an audio playlist as a list with music controls that drive a bound AudioService. The
 * playlist is either built at once from string-array resources or loaded, expanded and saved by
 * Audio102642_PlaylistManager, whose replies arrive as local broadcasts; each new list is merged
 * into the service so the service keeps its current track. The service reports state, position,
 * title and errors through further local broadcasts, which update the seek bar, times, title and
 * play/pause buttons. Binding and receiver registration happen in onStart and are undone in
 * onStop. Long-press actions cover track info, sound settings with permission requests, sharing
 * and caching.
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
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * listener, so row taps reach onItemClick and long presses reach onCreateItemContextMenu and then
 * onContextItemSelected.
 */
public class Audio102642 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean isFirstLoad = true;
	/**
	 * Static, so all instances share it; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Set in onCreate; playTrack, updatePlaybackUi, onClick and the receivers read its adapter
	 * without a null check, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used both to lay out the list and to read and restore the first fully visible row in
	 * saveScrollPosition and restoreScrollPosition.
	 */
	protected LinearLayoutManager layoutManager;

	// Toolbar color for the music controls
	private int toolbarColor;

	// Color used for the player controls
	private int primaryColor = -536870913;

	// Color used for the shuffle and repeat indicators
	private int accentColor = -536870913;

	// Request codes for getting necessary permissions
	private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE_PERMISSION = 1;
	/**
	 * Like the ringtone code, these storage codes go to requestPermissions as the request code and
	 * come back in onRequestPermissionsResult, where each one picks the sound type passed to
	 * setAsSound.
	 */
	private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND_PERMISSION = 3;
	/**
	 * Used with startActivityForResult for the system write-settings screen; its value differs
	 * from the storage codes 1 to 3, so onActivityResult can tell the two result paths apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Ringtone types
	private static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;					// 1
	/**
	 * These are the RingtoneManager type constants; they are sent to SetRingtoneService as
	 * RINGTONE_TYPE, and getRingtoneTypeName maps them to a display name and throws for any other
	 * value.
	 */
	private static final int TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;	// 2
	private static final int TYPE_ALARM_SOUND = RingtoneManager.TYPE_ALARM;					// 4

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism: showing
	 * DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start the info fetch, and its result is
	 * shown through DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeResolver, and the share actions use
	 * it to get the app name for their fallback text.
	 */
	int themeId = -1;

	// Request code and track index remembered while a permission is being requested
	private int pendingPermissionRequest = -1;
	/**
	 * The -1 values in both fields mean no sound request is waiting; onActivityResult resumes a
	 * request only when both hold real values.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Holds the refresh action only while onCreateOptionsMenu keeps that item; when it is null,
	 * showRefreshProgress records the request in refreshProgressActive instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
	 * replays it, and it is saved and restored across recreation.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
	 * the resources need expanding by the playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; saved in instance state, and in onCreate it makes
	 * the playlist load accept no cached age.
	 */
	boolean showingTrackInfo;
	/**
	 * May be replaced by the service's own instance in onServiceConnected, or by the manager's
	 * list when a load or expand broadcast arrives.
	 */
	private Playlist playlist;				// Current playlist for this activity
	private CacheRequest cacheListener;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Looked up again in each updatePlaybackUi and cleared in onStop; progressRunnable and the
	 * receivers skip their seek bar work while it is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created on first use and reused by showToast, so each status message updates the text of the
	 * same Toast object.
	 */
	private Toast toast = null;

	/**
	 * Saved in instance state; updatePlaybackUi and the Stopped handling compare it with the
	 * no_track string to decide whether the title should be replaced.
	 */
	private String statusText;	// Text shown as the track title in the music controls

	/**
	 * Taken from the binder on connection and cleared only in onDestroy; almost every use checks
	 * it for null first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;	// True if bound to AudioService
	private boolean bindPending = false;	// True if a bind to AudioService was requested but has not completed yet
	/**
	 * The three receivers are registered in onStart only while their field is null and are set
	 * back to null in onStop, so each start registers each receiver once.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;				// True if bound to AudioCacheService
	/**
	 * Set by cacheConnection; when it is null, the cache actions in onContextItemSelected start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Context menu options offered for each track
	private boolean ringtoneAllowed = false;
	/**
	 * These flags decide both which items onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts, so a false flag blocks the action even if an item of that group
	 * is selected.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	// True to show the share action in the toolbar
	private boolean showShareAction = true;

	/**
	 * Toggled by every blinker tick; when a tick finds it true, it makes the time visible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Made while the activity is constructed, so runnables posted to it from task callbacks run on
	 * that thread's looper, where dialogs are shown and removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;	// Inflated track info view shown in the track info dialog

	/**
	 * Vertical scroll of the info dialog; onSaveInstanceState reads it from the view,
	 * onPrepareDialog posts a scrollTo with it, and every newly shown info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by setTrackInfo or onInfoReady, saved and restored across
	 * recreation, and rendered by onPrepareDialog, which hides a section whose string is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved as a parcelable, so a fetch under way at recreation makes onCreate ask for a fresh
	 * playlist load.
	 */
	AudioItem pendingInfoItem;	// Item whose track info is being fetched
	/**
	 * The running fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNotLastBadUrl compares stream uris with it; a live stream whose uri equals it gets empty
	 * metadata without a request. It is saved under the key LastBad7Html.
	 */
	volatile String lastLoadedHtml;

	/**
	 * Set from Playlist.isExpandable or restored state; it decides whether onCreate loads through
	 * the manager, whether onRestart reloads, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshAdapter or service connection that finds both the playlist and
	 * the service ready starts track 0 and clears it.
	 */
	private boolean reloadPending;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retaining;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * refreshAdapter and onServiceConnected first sees both playlist and service may play it, then
	 * resets it to -1 so it is used once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; the null checks below cover a
			// reference that yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Refreshes the controls before any playlist sync, so the seek bar and title match the
			// service even if the playlist has not loaded yet.
			updatePlaybackUi();

			// If the service is paused, start blinking the current time
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				// Broadcasts report only changes, so a service that was already paused on this
				// playlist when the activity bound needs the blink started here.
				if (blinker != null)
					blinker.start();
			}

			// Sync the UI to the audio service.
			if (playlist != null && audioService != null)
			{
				// Three cases: the service holds the same non-empty playlist, so this activity
				// adopts the service's instance with its current index and state; the service
				// holds nothing, so it gets this playlist; or it holds a different playlist, which
				// is left untouched so its playback goes on.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// The start position is reset to 0 and auto-play turned off every time a
						// playlist is handed to the service here, the same pair of calls that
						// follows setPlaylist in playTrack.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track selected before the audio service was ready should be played now
				if (autoPlayTrack >= 0)
				{
					// Plays only if the service is stopped or paused on another playlist; a track
					// already playing or paused from this playlist is not restarted. Example:
					// autoPlayTrack 3 with the service paused on this playlist plays nothing, but
					// the index is still reset to -1.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					// Cleared whether or not the track played, so a later connection does not
					// replay it.
					autoPlayTrack = -1;
					reloadPending = false;
				}
				else if (reloadPending)
				{
					// A pending reload starts the first track unconditionally here, unlike
					// refreshAdapter, which checks the service state first.
					playTrack(0);
					reloadPending = false;
				}
			}

			// The icons use the effective modes, which prefer the saved preferences over the
			// playlist and service values.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// selectFile always runs before mergeAndDelete on each connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio102642_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The cache listener is dropped together with the connection.
			cacheListener = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips visibility: with blinkVisible false the time is hidden, on the next
			// tick it is shown, and so on; resetTimeBlink stops the timer and forces VISIBLE so
			// the time cannot stay hidden.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service does not know it yet, which is shown as
					// 0:00.
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					// The runnable posts itself again every 1000 ms only while the service plays;
					// once paused or stopped the chain ends until updatePlaybackUi posts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", album empty, year
	 * "1999" gives "Song (A, 1999)"; with only a year, "Song (1999)". A remote item then gets a
	 * space and its uri appended. With no title the uri alone is used, and with neither the text
	 * is empty; in every case the result is wrapped by the listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Build supplemental information to append
				boolean haveArtist = (artist != null && artist.length() > 0);
				// The parentheses are added only when at least one of artist, album and year is
				// non-empty.
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					String fullTitle = title + " (";
					if (haveArtist)
					{
						fullTitle = fullTitle + artist;
						if (haveAlbum)
						{
							fullTitle = fullTitle + ", " + album;
						}

						// The year is joined with ", " only after an artist or album; on its own
						// it stands alone inside the parentheses.
						fullTitle += (haveYear) ? ", " + year : "";
					}
					else if (haveAlbum)
					{
						fullTitle += album;
						fullTitle += (haveYear) ? ", " + year : "";
					}
					else
					{
						fullTitle += (haveYear) ? year : "";
					}

					title = fullTitle + ")";
				}

				// Append the URL if the item shows it
				if (item.isRemote())
				{
					// The length check keeps the uri from being glued to the title.
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				text = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// Without a title the uri is shown alone, with no supplemental details.
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * trackIndex is saved in pendingTrackIndex so the permission callbacks know which track to
	 * set; every path that ends the request resets both fields to -1.
	 */
	private void checkPermissionAndSetSound(int requestID, int trackIndex)
	{
		// Stored before any branch, because the rationale dialog buttons and
		// onRequestPermissionsResult read these fields and not the parameters.
		pendingPermissionRequest = requestID;
		pendingTrackIndex = trackIndex;

		// Without the storage permission, either a rationale dialog or a direct request follows;
		// in both cases the answer comes to onRequestPermissionsResult with requestID as its code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// showConfirmDialog gives the same listener to both buttons, so the switch on
				// whichButton is what tells OK from Cancel.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							switch (whichButton)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, which still equals requestID
								// because nothing else changes it while the dialog is up.
								ActivityCompat.requestPermissions(Audio102642.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								return;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}

			// The result will be received in onRequestPermissionsResult().
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestID);
			// Returns with the pending fields still set, since onRequestPermissionsResult needs
			// the track index.
			return;
		}

		// Permission has already been granted.
		switch (requestID)
		{
		// With the permission already held, the request code maps straight to a sound type; an
		// unknown code does nothing and only clears the pending fields.
		case REQUEST_WRITE_STORAGE_FOR_RINGTONE_PERMISSION:
			setAsSound(trackIndex, TYPE_RINGTONE);
			break;
		case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION:
			setAsSound(trackIndex, TYPE_NOTIFICATION_SOUND);
			break;
		case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND_PERMISSION:
			setAsSound(trackIndex, TYPE_ALARM_SOUND);
			break;
		default:
			break;
		}

		// Cleared after the synchronous path, so a later onActivityResult cannot resume the same
		// request.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Load playlist from the saved playlist file.
	 */
	private void loadPlaylist(long maxAge)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
		// PlaylistManagerReceiver; maxAge is 0 or 86400000 ms from onCreate and 86400000 from
		// onRestart.
		Intent intent = new Intent("com.EltaLio.Audio102642.PlaylistManager.action.LOAD", null, this, Audio102642_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102642_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Fills the track info fields from the item and the stream server status
	private void setTrackInfo(AudioItem item, TrackMetadata status)
	{
		// Uses the stream's status when one is given, otherwise only the item's own title and
		// description.
		String shoutcast;
		// Compares by reference with whatever TrackMetadata.empty() returns, so null and that
		// object both take the plain branch.
		if (status != null && status != TrackMetadata.empty())
		{
			String property = System.getProperty("line.separator");
			// Example: item title "Radio" and song title "Live Set" give "Radio", two line
			// separators, then "Live Set"; an empty song title leaves just "Radio".
			trackInfoTitle = (status.getSongTitle().length() > 0) ? item.title + property + property + status.getSongTitle() : item.title;
			// Five lines: online or offline chosen by a non-zero status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate, joined by the system line
			// separator.
			shoutcast = new StringBuilder()
					.append(getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(property)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(property)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(property)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream status carries no artist, album or year, so those sections are emptied and
		// onPrepareDialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata status)
	{
		// The task fields are cleared at once, while the dialog work below is posted through
		// handler so it runs on the handler's thread.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog is shown, so the two
					// are never up together.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// Active modes are tinted with primaryColor and inactive ones with accentColor.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			// SEQUENTIAL shows the shuffle icon in the accent color; SHUFFLE keeps whatever
			// drawable is set and tints it with the primary color.
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			// Any other mode shows the plain shuffle icon in the accent color and returns before
			// the shared tint line.
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String statusText)
	{
		// The UI playlist is shuffled in place when shuffle is turned on; switching back to
		// sequential only changes the flag here.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist playlist;
		// The local playlist here is the service's copy, which shadows the field; this.playlist
		// still names the activity's own list.
		if (audioService != null)
			playlist = audioService.getPlaylist();
		else
			playlist = null;
		if (playlist != null)
		{
			// The hasSameOrder test below keeps a service playlist that already matches the
			// freshly shuffled UI list, for example the same instance adopted in
			// onServiceConnected, from being shuffled a second time.
			playlist.shuffleMode = mode;
			// Do not shuffle the service playlist again if it is the same as the UI playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist)))
				playlist.shuffle();
		}
		// The icon follows the requested mode, not the effective mode from preferences.
		updateShuffleIcon(mode);

		// Save changes in preferences
		SharedPreferences prefs = getPreferences5();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE as the enum name, which getSavedShuffleMode reads
				// back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getEffectiveShuffleMode call already
				// sees the new value.
				editor.commit();
			}
		}

		// The options menu passes null, so only the indicator button shows a toast.
		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			int color;
			switch (mode)
			{
			// OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the repeat icon, both in the primary color.
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			// This final tint replaces any filter set inside the switch.
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
	{
		// The service gets the mode first, then the UI playlist, so a playlist the service is
		// playing follows the change even when it is a different instance.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);

		// Save changes in preferences
		SharedPreferences prefs = getPreferences5();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under REPEAT_MODE as the enum name, the form getSavedRepeatMode parses.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons use the same listener, and cancelling through back or outside touch goes to
		// cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseVisibility(boolean playing)
	{
		// Forced false unless the service holds this playlist, so playback from another playlist
		// leaves the play button shown.
		playing = playing && isCurrentPlaylistPlaying();

		// Buttons are looked up once and cached; each may be missing from the layout, which is why
		// every use is null-checked.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
	}

	// True if the cached file exists
	private boolean isCachedFileAvailable(String filename)
	{
		// True only with a bound cache service, a non-empty file name and an existing file at the
		// path the service gives for it.
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
	}

	// True if the url is not the one whose status page failed last
	private boolean isNotLastBadUrl(String url)
	{
		// A null url also counts as bad.
		return url != null && !url.equals(lastLoadedHtml);
	}

	private void requestWriteSettingsPermission(int requestID, int trackIndex)
	{
		// Stored before the dialog so the dialog buttons and onActivityResult know which sound
		// request to resume.
		pendingPermissionRequest = requestID;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int whichButton)
				{
					switch (whichButton)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						{
							// Opens the system write-settings screen for this package; the answer
							// comes to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.EltaLio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							return;
						}
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track
	private void mergeServicePlaylist(Playlist list)
	{
		// Callers set the playlist field to list before calling, so the comparisons below measure
		// the service's playlist against the new list.
		if (audioService != null && list != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// An equal playlist skips the index work but still copies the player state and is
				// handed to the service below.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A different playlist returns at once, so the service keeps playing its own
					// list.
					if (!servicePlaylist.isSamePlaylist(list))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's current index is trusted only when its item matches
					// the service's current item; otherwise the current item is looked up in the
					// new list, first by equality and then by uri.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = list.indexOf(item);
							if (index == -1)
								index = list.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}

					// Example: the service plays item "b" at index 2 and the new list holds "b" at
					// 2, so the new list's current index becomes 2; an index of -1 or out of range
					// leaves the list's index unchanged.
					if (list.isValidIndex(index))
						list.setCurrentIndex(index);
				}
				// The state is copied so the adapter can mark the current track as playing, paused
				// or stopped.
				list.playerState = audioService.getState();
			}
			// Reached with no service playlist or with the same or equal playlist; the list then
			// becomes the service's playlist.
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String text)
	{
		// Null or empty text is ignored, so callers can pass an optional status text straight
		// through.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColor(int color)
	{
		// -1 means the color is taken from the toolbar theme
		if (color == -1)
		{
			// -1 asks for the toolbar theme's text color; without a toolbar theme primaryColor
			// keeps its previous value.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		// accentColor falls back to primaryColor and is replaced by the theme's secondary color
		// when a toolbar theme exists.
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}

		// Play, pause, previous, next, title and both times take the primary color, while the two
		// indicators take the accent color until updateShuffleIcon or updateRepeatIcon retints
		// them.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(primaryColor);
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(primaryColor);
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(primaryColor);
	}

	private void setAsSound(int trackIndex, int type)
	{
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and for a ringtone a device with telephony; each failure shows its own toast and
		// stops.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			// An out-of-range index gives a null item and the could-not-get-item toast.
			AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
			if (item != null)
			{
				if (!item.type.isLiveStream())
				{
					// A ringtone cannot be set on devices without telephony
					if (!isGsmPhone())
					{
						// isGsmPhone is true for any phone type other than NONE, and also when no
						// TelephonyManager is returned.
						if (type == TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					// SetRingtoneService does the actual work; its success or error comes back as
					// local broadcasts to SetRingtoneReceiver.
					Intent service = new Intent(this, SetRingtoneService.class);
					service.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
					service.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					service.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(service);
				}
				else
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The UI index is set first, so the list shows the selection even when the service is
			// not available yet.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter; a null adapter or item means nothing is sent to
		// the service.
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// The service gets this playlist before the play intent, so TRACK_INDEX refers to
			// positions in it.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi take the title from the
			// service again, since it does so when titleView is null.
			titleView = null;

			// When not bound yet, the same play intent is used to bind; onServiceConnected then
			// refreshes the UI instead of this method.
			if (!serviceBound)
			{
				bindPending = true;
				// bindPending stops onStart from binding a second time before this bind completes.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int value)
	{
		int id;
		// Callers pass only the three TYPE_ constants; any other value throws
		// IllegalArgumentException.
		switch (value)
		{
		case TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case TYPE_NOTIFICATION_SOUND:
			id = R.string.notification_sound;
			break;
		case TYPE_ALARM_SOUND:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + value);
		}
		return getString(id);
	}

	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view is missing, so it is saved and restored with the
		// instance state.
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102642_PlaylistManager.class);

		// Only a template goes to the manager: name, source, modes and owner class; the tracks
		// come from the resource arrays passed in the intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same name as the playlist built from resources in onCreate.
		builder.name = "Audio102642/playlist_86";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Handed over through the static setter before the EXPAND intent is sent.
		Audio102642_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102642_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102642_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102642_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102642_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102642_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handling does not
		// save itself.
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Progress stays up until a PLAYLIST_EXPANDED or expanding error broadcast calls
		// hideRefreshProgress.
		showRefreshProgress();
	}

	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once with this activity as its context-menu and click listener;
		// later calls only give it the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102642));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the saved scroll row after every refresh, including those that follow a
		// playlist broadcast.
		restoreScrollPosition();

		// Same autoplay rule as onServiceConnected: play only when the service is stopped, or
		// paused on a different playlist.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistSyncedWithService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistSyncedWithService))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (reloadPending)
			{
				boolean playlistSyncedWithService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistSyncedWithService))
					playTrack(0);
			}
			else
			{
				// With nothing pending, returns without touching reloadPending.
				return;
			}
			// Cleared even when the service state meant nothing was played.
			reloadPending = false;
		}
	}

	private SharedPreferences getPreferences5()
	{
		// A named preferences file, shared by every activity that opens it under this name, unlike
		// the per-activity getPreferences file used for the scroll position.
		return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		// getSavedRepeatMode falls back to OFF when no mode is stored, so the playlist and service
		// values are used only when it returns null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPreferences5();
		// The stored string must be a RepeatMode constant name, as setRepeatMode writes it;
		// valueOf throws IllegalArgumentException on anything else.
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPreferences5();
		// Same rule for shuffle: SEQUENTIAL when nothing is stored, and valueOf throws on a name
		// that is not a ShuffleMode constant.
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls the list to the saved position.
	 */
	private void restoreScrollPosition()
	{
		// getPreferences with MODE_PRIVATE gives this activity class its own file; row 0, the top,
		// is used when nothing is saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the scroll position of the list along with the playlist state.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example when no row is fully visible, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// The player state and current track are written to the same file as the
						// scroll row.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds the same playlist, whatever its player state, including
		// paused and stopped.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime check for writing settings, so this is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isGsmPhone()
	{
		final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Also true when no TelephonyManager is returned.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshProgress()
	{
		// Without the menu item the request is only remembered; onCreateOptionsMenu calls this
		// again once the item exists, and that call expands it.
		refreshProgressActive = (refreshMenuItem == null) ? true : false;
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	private void updatePlaybackUi()
	{
		// Looked up on every call; without a seek bar in the layout nothing in the controls
		// changes.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The enabled branch applies only while the service holds this playlist; otherwise
			// every control is reset below.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				// Without a track the seek bar is only reset to 0, while the listener below is
				// still installed.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the current one only when the view is not
					// cached, nothing is stored, or the stored text is the no_track string.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Show current time and total time. Show zero if they are not known yet.
					int progress = audioService.getPosition();
					String text;
					// -1 means the position is not known yet, so the bar is reset to 0 and 0:00 is
					// shown.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					// An unknown duration, -1, is shown as 0:00 as well.
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					// Keep the seek bar updated while playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on every call; the one from the last call is
				// replaced.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						// fromTouch separates user drags from the setProgress calls in
						// progressRunnable and the receivers, which would otherwise turn each
						// update into a seek.
						if (fromTouch && audioService != null)
						{
							// Only seek when the current playlist is the one being played
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);

							// The time label follows the drag even when this playlist is not the
							// one being played.
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The play or pause button follows whether the service is currently playing.
				updatePlayPauseVisibility(audioService.isPlaying());
				return;
			}

			// The disabled branch resets the bar, times and title, stops the blink and redraws the
			// rows so no row still shows a playing state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseVisibility(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			resetTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102642.PlaylistManager.action.SAVE", null, this, Audio102642_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102642_playlist.json");
		// The playlist goes to the manager through the static setter before the SAVE intent is
		// sent.
		Audio102642_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void resetTimeBlink()
	{
		// Needs both the timer and a cached time view; the view is made visible again so a stop
		// during a hidden phase does not leave the time blank.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id of each item encodes the action and the item id encodes the row position;
		// onContextItemSelected reads both back.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item; the sound and share options
			// below do not depend on that.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone option also needs telephony, matching the check in setAsSound.
		if (ringtoneAllowed && isGsmPhone())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio102642_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings screen result is handled here; every result then also goes to
		// the superclass.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				// Resumes with the storage permission check for the request stored before the
				// settings screen opened.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					checkPermissionAndSetSound(pendingPermissionRequest, pendingTrackIndex);
			}
			else
			{
				// Without the settings permission the request is dropped.
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		switch (v.getId())
		{
		case R.id.play:
			// Play sends the current index of this playlist, or 0 with no playlist, after handing
			// the playlist to the service.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.EltaLio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.prev:
			// Previous and next go through the service only while it holds this playlist;
			// otherwise only the UI playlist's current index moves and the list redraws, with no
			// playback started.
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		// Toggle between shuffle and sequential modes
		case R.id.indicator_shuffle:
			// The toggle reads the effective mode, so the saved preference decides which way it
			// flips.
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		// Cycle through repeat modes: OFF, ONE_TRACK, ALL_TRACKS, then back to OFF
		case R.id.indicator_repeat:
			Playlist.RepeatMode mode = getEffectiveRepeatMode();
			switch (mode)
			{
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
	public boolean onContextItemSelected(MenuItem aItem)
	{
		// The item id carries the row position; -1 marks items not created by
		// onCreateItemContextMenu.
		int position = aItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(aItem);

		switch (aItem.getGroupId())
		{
		case 1:	// Ringtone
			if (!ringtoneAllowed)
				return true;
			// Write-settings comes first, then the storage permission, then setAsSound; each step
			// may pause for a dialog or a system screen and resume through the stored pending
			// fields.
			if (canWriteSettings())
				checkPermissionAndSetSound(REQUEST_WRITE_STORAGE_FOR_RINGTONE_PERMISSION, position);
			else
				requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE_PERMISSION, position);
			return true;
		case 2:	// Notification sound
			if (!notificationAllowed)
				return true;
			if (canWriteSettings())
				checkPermissionAndSetSound(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION, position);
			else
				requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION, position);
			return true;
		case 3:	// Alarm sound
			if (!alarmAllowed)
				return true;
			if (canWriteSettings())
				checkPermissionAndSetSound(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND_PERMISSION, position);
			else
				requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND_PERMISSION, position);
			return true;
		case 4:	// Share
			if (!shareAllowed)
				return true;

			Intent shareIntent = null;
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					String title = getNowPlayingText(item);
					// getNowPlayingText wraps its result in the listening_to string, so this
					// length check does not see an empty item text.
					if (title.length() == 0)
					{
						title = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
					}

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			if (shareIntent != null)
				startActivity(shareIntent);

			return true;
		case 6:	// Show track info
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					// The fetch itself starts in onPrepareDialog, which reads pendingInfoItem when
					// the progress dialog is shown.
					pendingInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		case 11:	// Download and play
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				// Only downloadable items that are not live streams can be downloaded.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					// Each PendingIntent gets a fresh request code from IdGenerator, so two
					// download requests with equal intents yield distinct PendingIntents and do
					// not replace each other.
					int requestCode = IdGenerator.next();

					Playlist currentPlaylist = playlist;

					String trackTitle = item.title;
					// The play intent carries the track index, player type 0, the playlist id, the
					// manager's action prefix, the title when there is one, and a PendingIntent
					// that reloads the saved playlist.
					Intent autoplayIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
					autoplayIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
					autoplayIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
					autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102642_PlaylistManager.getActionPrefix());

					if (trackTitle != null && !trackTitle.isEmpty())
						autoplayIntent.putExtra("com.EltaLio.extra.TITLE", trackTitle);

					// Intent that reloads the playlist before playing
					Intent reloadIntent = Audio102642_PlaylistManager.createLoadIntent(this, "Audio102642_playlist.json");
					autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

					// Wraps the play intent for the cache service, which receives it as the
					// autoplay intent with the download.
					PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
					if (downloadIntent != null)
					{
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY true starts it.
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri, false, true, downloadIntent);
						}
						else
						{
							Intent cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", downloadIntent);
							startService(cacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;

		case 12:	// Download file in background
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					// Background download is like download-and-play, but with AUTOPLAY false and
					// no play intent.
					if (audioCacheService == null)
					{
						Intent precacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						precacheIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
						precacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
						startService(precacheIntent);
					}
					else
					{
						audioCacheService.downloadFile(item.uri);
					}
				}
			}
			return true;

		case 13:	// Cancel download
			if (playlist != null && audioCacheService != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					audioCacheService.cancelDownload(item.uri);
				}
			}
			return true;

		case 14:	// Play track
		case 15:
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:	// Pause track
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;

		case 17:	// Stop track
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;

		case 18:	// Reset track
			if (audioService != null && playlist != null)
			{
				boolean success = false;
				// For the current track the service seeks to 0 as well; for any row the cache size
				// is set to 0 when the cache service is bound.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemSize(playlist.getUri(position), 0);
					success = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemSize(playlist.getUri(position), 0);
					success = true;
				}

				// The list redraws only if one of the branches above ran.
				if (success)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;

		case 19:	// Delete downloaded file
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					// Without a bound cache service the delete goes out as a DELETE intent.
					if (audioCacheService == null)
					{
						Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
						startService(deleteIntent);
					}
					else
					{
						audioCacheService.deleteItem(item.uri);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(aItem);
		}
	}

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		// Used in onStart and onStop to register and unregister the three receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102642_activity_title);

		// Inflate the music controls
		ViewStub controlBar = (ViewStub) findViewById(R.id.music_controls);
		if (controlBar != null)
		{
			// The stub inflates the music controls layout; NO_ID keeps the id of the inflated
			// layout's root instead of giving it a new one.
			controlBar.setLayoutResource(R.layout.music_controls);
			controlBar.setInflatedId(View.NO_ID);
			if (controlBar.inflate() == null)
				controlBar.setVisibility(View.GONE);
		}

		// The control buttons all send clicks to onClick, which switches on the view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the list skip a relayout of itself when adapter content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance.
		if (themeId == -1)
		{
			themeId = ThemeResolver.resolve(this);
		}

		boolean gettingTagInfo = false;

		// Restore instance state data when returning to activity
		if (state != null)
		{
			// These keys match those written in onSaveInstanceState.
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastLoadedHtml = state.getString("LastBad7Html");

			// Item whose info was being fetched
			pendingInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			// A fetch under way at recreation counts like an open info dialog for the load age
			// chosen below.
			if (pendingInfoItem != null)
				gettingTagInfo = true;

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");

			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restored so onCreateOptionsMenu can show refresh progress again and keep or drop the
			// refresh item.
			refreshProgressActive = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, meaning no track to play at start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// onCreate sets no reload request, so only the autoplay index can start playback here.
		reloadPending = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is made.
		if (!Audio102642_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102642_track_types, R.array.Audio102642_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Reload immediately while track info is shown, otherwise accept a playlist up to 24 hours old
				long delay = 86400000L;
				// Example: a recreation with the info dialog open asks for age 0, so a fresh
				// playlist is loaded; a normal start accepts one up to 86400000 ms old.
				if (showingTrackInfo || gettingTagInfo)
					delay = 0L;

				loadPlaylist(delay);
			}
			else
			{
				// Resources that need no expansion are turned into a playlist directly, with the
				// effective modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio102642/playlist_86";
				Playlist.PlaylistBuilder resourcesBuilder = builder.fromResources(this, R.array.Audio102642_track_files, R.array.Audio102642_track_titles, R.array.Audio102642_track_descriptions, R.array.Audio102642_track_types);
				resourcesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourcesBuilder.shuffleMode = getEffectiveShuffleMode();
				resourcesBuilder.repeatMode = getEffectiveRepeatMode();
				resourcesBuilder.ownerClassName = getClass().getName();
				playlist = resourcesBuilder.build();

				refreshAdapter();
			}
		}
		else
		{
			// On a fresh launch the flags are computed here; after recreation the restored values
			// are kept.
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio102642_track_types, R.array.Audio102642_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If an expansion is under way, progress is shown until its broadcast arrives.
			if (Audio102642_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyThemeColor to take the color from the toolbar theme; onToolbarSwatchReady
		// may apply another color later.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							// Both OK and cancel clear the flag, so onPrepareDialog stops filling
							// and a recreation does not show the dialog again.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				// An indeterminate spinner shown while onPrepareDialog's fetch runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancel stops a running fetch and removes the dialog; with no task, the
						// dialog is only dismissed.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is always shown in the toolbar with the share icon;
		// otherwise it is removed.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh stays only when the playlist is expandable; progress asked for earlier is
		// replayed now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshProgressActive)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// A fetch still running is cancelled so its callback does not show a dialog for a finished
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		// Stops the blink timer so no more ticks reach the time view.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		// Only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll row is saved before expanding, so refreshAdapter can restore it once the
			// new list arrives.
			saveScrollPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			{
				String shareData = "";
				// The service's title is used only if it is real text and not the no_track string;
				// a remote current item also adds its uri.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareData = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareData.length() > 0)
							shareData += " ";
						shareData += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the share text comes from the UI playlist's current
					// item.
					shareData = getNowPlayingText(playlist.getCurrentItem());
				}

				// Fallback when nothing else gave text: the listening_to string with the app name.
				if (shareData.length() == 0)
				{
					shareData = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareData);
				startActivity(intent);

				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			// The shuffle menu items leave handled false, so the superclass also sees them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves on every pause, so the next refreshAdapter returns to the same row.
		saveScrollPosition();

		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For the info dialog each section is shown with its text or hidden with its heading and
		// line; nothing is filled unless showingTrackInfo is set.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title falls back to the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, stream and description sections follow the same rule:
				// visible with text when the string is non-empty, all three views gone otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs once the new text has been laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The description is the last section, so returning here skips nothing.
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// For the progress dialog the fetch depends on the item: live streams ask the stream
			// server, asset files read their tags from the asset, and other items read them from
			// the uri.
			final AudioItem item = pendingInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Live streams report their status from the stream server
					if (isNotLastBadUrl(item.uri))
					{
						// The Downloader's reply goes to showTrackInfo, which removes the progress
						// dialog and fills the stream fields.
						pendingInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						Downloader task = new Downloader(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// A uri equal to the last bad one gets empty metadata at once, with no
					// request.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				// For files, the reply carries tags; onInfoReady removes the progress dialog and
				// shows the info dialog with them.
				pendingInfoItem = item;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// A track whose tags can't be read shows with its own title and no tags.
						TrackInfo tags = info != null ? info : new TrackInfo();
						onInfoReady(tags.getSongTitle(), tags.album, tags.artist, tags.year);
					}

					public void onInfoReady(String title, String album, String artist, String year)
					{
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// The tag title wins over the item title when it is non-empty.
						trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try
					{
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves the uri as the asset path.
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// A missing or unreadable asset still shows the dialog: showTrackInfo with
						// null status gives the item's own title and description.
						e.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item nothing is fetched, and the progress dialog is removed in a
			// posted runnable.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu shuffleSubmenu = shuffleModeMenu.getSubMenu();
			if (shuffleSubmenu != null)
			{
				// Check the menu item of the current shuffle mode
				int itemID = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				// Checks the submenu item that matches the effective shuffle mode.
				MenuItem item = shuffleSubmenu.findItem(itemID);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem loopModeMenu = menu.findItem(R.id.repeat_mode);
		if (loopModeMenu != null)
		{
			SubMenu loopSubmenu = loopModeMenu.getSubMenu();
			if (loopSubmenu != null)
			{
				Playlist.RepeatMode loopMode = getEffectiveRepeatMode();
				// OFF and any other mode check repeat_mode_off.
				int itemID = R.id.repeat_mode_off;
				switch (loopMode)
				{
				case ONE_TRACK:
					itemID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemID = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem item = loopSubmenu.findItem(itemID);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_STORAGE_FOR_RINGTONE_PERMISSION:
			// An empty result array, as when the request is interrupted, sets nothing; the track
			// index comes from the field stored when the request began.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, TYPE_RINGTONE);
			break;
		case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
			break;
		case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, TYPE_ALARM_SOUND);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared after every result, granted or not, so a stale index is never reused.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Restart work only applies to playlists managed by the manager.
		if (playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus status = Audio102642_PlaylistManager.getStatus(this);
			// EXPANDED expands again and SAVED reloads with a 86400000 ms age; any other status
			// does nothing here.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// A fetch in progress is saved so onCreate can react to it after recreation.
		if (pendingInfoItem != null)
			state.putParcelable("GettingTrackInfo", pendingInfoItem);

		state.putString("LastBad7Html", lastLoadedHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll is read from the view only while the dialog is showing; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding; playTrack may have started a bind
		// that has not completed.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			// Binds with a START action and player type 0; onServiceConnected then syncs the
			// playlist and controls.
			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Listen for audio playback broadcasts to update the player UI
			IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.EltaLio.broadcast.ERROR");
			// The receivers are registered with LocalBroadcastManager, so only broadcasts sent
			// within this app's process reach them.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Listen for ringtone broadcasts
			IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// Listen for playlist manager broadcasts
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio102642.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102642.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102642.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls right away with whatever service reference is present;
		// onServiceConnected refreshes them again when the bind completes.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio102642_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding clears both flags, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped, so the next start looks them up again.
		titleView = null;
		seekBar = null;

		// Collapses the refresh action and clears the remembered request.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// Set the background color of the controls to the toolbar color
		if (primaryColor != -1)
		{
			// The toolbar color becomes the background of the controls; -1 means none is given and
			// the background stays.
			this.toolbarColor = primaryColor;
			LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsContainer != null)
				controlsContainer.setBackgroundColor(toolbarColor);
		}

		// The accent argument becomes applyThemeColor's color, which sets primaryColor; -1 falls
		// back to the toolbar theme's text color.
		applyThemeColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.EltaLio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's replies: a loaded or expanded list replaces the UI playlist and is
	 * merged into the service, a missing saved list triggers an expansion, and an expansion error
	 * stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.EltaLio.Audio102642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the old list. It is false without a service, and true when the service has no
				// playlist or the same one as the old list.
				boolean playlistSyncedWithService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

				// Preserve repeat and shuffle modes while loading the playlist
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				// The effective modes, which come from preferences, are read before the new list
				// replaces the field and are written into it.
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				// The manager hands the list over through a static getter; a null list changes
				// nothing.
				Playlist list = Audio102642_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging before refreshAdapter lets the list open with the service's current
					// track already set.
					mergeServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					// The loaded list is saved again right away.
					savePlaylist();

					// When the service was playing the old list, or had none, it gets the new
					// instance with start position 0.
					if (playlistSyncedWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// A service already paused on this playlist gets the blink started, since no
					// Paused broadcast will come for it.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
				return;
			}
			// No saved playlist exists, so one is built by expanding the resources.
			if ("com.EltaLio.Audio102642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, so build it from the resources
				expandPlaylist();
				return;
			}
			// Same adoption as for a loaded list, without the save, which expandPlaylist already
			// asked the manager to do.
			if ("com.EltaLio.Audio102642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistSyncedWithService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

				// Preserve repeat and shuffle modes while expanding the playlist
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist list = Audio102642_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					if (playlistSyncedWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Progress is hidden even when the manager returned no list.
				hideRefreshProgress();
				return;
			}
			// Only ERROR broadcasts carry a status; PLAYLIST_SAVED needs no action here.
			if (!"com.EltaLio.Audio102642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.EltaLio.Audio102642.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					// The status must name a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException otherwise.
					PlaylistStatus errorCode = PlaylistStatus.valueOf(value);
					switch (errorCode)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies service broadcasts to the controls only while the service holds this playlist, so
	 * playback from another playlist leaves them untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			// After every state change the list is redrawn so the rows show the new state.
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlayerState constant name.
				switch (AudioService.PlayerState.valueOf(state))
				{
				// Preparing shows the pause button, takes the title from the service and resets
				// the time to 0:00 before playback starts.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseVisibility(true);
					resetTimeBlink();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					break;

				// Stopped looks up the seek bar again if needed, resets it and the time, and
				// blanks the title unless it is the no_track string.
				case Stopped:
					// Reset seek bar and show zero for current time
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					updatePlayPauseVisibility(false);
					resetTimeBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					// updatePlaybackUi posts the progress updates again, restarting the per-second
					// refresh.
					updatePlaybackUi();
					updatePlayPauseVisibility(true);
					resetTimeBlink();
					break;

				// Blink the current time while paused
				case Paused:
					// Paused shows the play button and starts the time blink; Preparing, Stopped
					// and Playing stop it with resetTimeBlink.
					updatePlayPauseVisibility(false);

					if (blinker != null)
						blinker.start();
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Position updates move the seek bar and time only while the seek bar is cached.
			if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// While the service is stopped a new title is blanked, unless the current text
					// is the no_track string, matching the Stopped handling above.
					text = "";
				}

				setTrackTitle(text);
				return;
			}
			// Only ERROR broadcasts reach the title update; TRACK_CHANGED needs no action here.
			if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.EltaLio.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title; a missing message leaves it as it is.
				String text = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the files on disk and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the activity's fields on a background
		 * thread without checking it.
		 */
		Audio102642 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			// Becomes the task's result; onPostExecute redraws the list only when it is true.
			boolean somethingChanged = false;

			// Without a playlist or a bound cache service, nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Network state is read once per run and used for every item.
				boolean isOnWifi = NetworkState.isWifi();
				boolean isOnline = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					// When the service holds this playlist its current item is compared with each
					// row; otherwise each row is compared with AudioItem.empty().
					boolean playlistSyncedWithService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// The current item is only known when the service plays this playlist
					AudioItem currentItem = (playlistSyncedWithService) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean itemIsCurrent = item.matches(currentItem);

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// Check download state against the file on disk
								if (cacheItem.downloaded)
								{
									// A downloaded item whose file cannot be found through the
									// checks below is marked not downloaded.
									boolean fileAvailable = false;
									if (isOnWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
										if (file.exists())
											fileAvailable = true;
									}

									if (!fileAvailable)
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										somethingChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An item in the DOWNLOADED state becomes downloaded when its
									// file exists, and goes back to NONE otherwise.
									boolean fileAvailable = false;
									if (isOnWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
										if (file.exists())
											fileAvailable = true;
									}
									if (fileAvailable)
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}

								// Start queued downloads when online
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are started while online, only for downloadable
								// items that are not live streams.
								if (isOnline && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistSyncedWithService || !itemIsCurrent))
								{
									// Item is marked playing, but the service is not playing it
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									// A row marked PLAYING or STREAMING that the service is not
									// playing from this playlist is set to STOPPED.
									somethingChanged = true;
								}
							}

							// Mark the current item as playing, streaming or paused
							if (playlistSyncedWithService && itemIsCurrent)
							{
								// The current item becomes STREAMING or PLAYING while the service
								// plays, or PAUSED while it is paused.
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								else
								{
									// In any other service state the current row keeps its status
									// and does not count as a change.
									continue;
								}
								somethingChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the downloaded flags are checked against the
					// files; queued and playing states are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean fileAvailable = false;
									if (isOnWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
										if (file.exists())
											fileAvailable = true;
									}

									if (!fileAvailable)
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										somethingChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileAvailable = false;
									if (isOnWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
										if (file.exists())
											fileAvailable = true;
									}
									if (fileAvailable)
									{
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}
							}
						}
					}
				}
			}

			// Autoboxed to Boolean, which onPostExecute casts back.
			return somethingChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean somethingChanged = (Boolean) result;
			// The redraw is skipped after cancellation, when nothing changed, or when the list
			// view is gone.
			if (!isCancelled() && somethingChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
