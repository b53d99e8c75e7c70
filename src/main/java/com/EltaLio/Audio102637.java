/*
 * Runs a screen that lists a playlist of audio tracks and offers play, pause, previous, next,
 * shuffle, repeat and a seek bar. It binds to AudioService for playback and to AudioCacheService
 * for downloaded files. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Audio102637_PlaylistManager service, which answers through local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the controls and title in step with player
 * broadcasts, and shuffle and repeat choices are kept in SharedPreferences. onStart binds and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them.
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
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
import java.io.InputStream;

public class Audio102637 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen opened by requestSettingsPermission;
	 * onActivityResult matches on it to resume a pending ringtone, notification or alarm
	 * assignment.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog; GETTING_TRACK_INFO_DIALOG shows
	 * while metadata is fetched, and TRACK_INFO_DIALOG shows the result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Context-menu group ids: the group id selects the action in onContextItemSelected, while the
	 * item id carries the track position.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REMOVE = 18;
	private static final int MENU_DELETE = 19;
	/**
	 * These three values serve both as the sound type passed to setSoundWithPermission and as the
	 * runtime-permission request code, so onRequestPermissionsResult can tell which sound to set
	 * from the code alone.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
	private static final int REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_WRITE_ALARM_SOUND_PERMISSION = 3;

	private static boolean sFirstLaunch = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it.
	 */
	private static ParentReachability parentChecker = new ParentReachability();

	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in playerConnection; it stays null until the first bind completes and
	 * is cleared in onDestroy, so most uses check it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; when it is null the download and delete actions fall back to
	 * starting AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background cache scan does not outlive the visible
	 * screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog and filled again in onPrepareDialog each time the track info
	 * dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's description; it is read back from the view in
	 * onSaveInstanceState and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
    /**
     * These texts are filled by showTrackInfo and kept in the instance state, so the dialog can be
     * rebuilt with the same content after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; while it is non-null the progress dialog is due, and
	 * it is saved as a Parcelable so a fetch restarts after recreation.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running metadata fetch; cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because fetch callbacks may touch it off the main thread; hasNewHtml compares a
	 * live stream's uri with it to decide whether to fetch again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager service must load or
	 * expand; false means the list is built inline in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshAdapter or service connection starts track 0 if the player is
	 * idle, and then clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Set when a configuration-change instance is retained and cleared on every onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action in the options menu; null until the menu is built with needRefreshAction set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later; it is also kept across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh action.
	 */
	private boolean needRefreshAction;
    boolean showingTrackInfo;
	/**
	 * This screen's playlist; when the service already holds an equal list, the service's instance
	 * replaces it so both share one current index and state.
	 */
	private Playlist playlist;
	private CacheRequest cachedAdapter;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate resolves it once, and the share actions use it to look
	 * up the app name.
	 */
	int themeResId = -1;
	/**
	 * Pending sound type and track across the asynchronous permission and settings flows; -1 means
	 * nothing is pending, and every path that ends the flow resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so quick messages replace the shown text instead of queueing behind
	 * each other.
	 */
	private Toast toast = null;
	/**
	 * Starting tints; applyThemeColors overwrites both in onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Together these keep onStart from calling bindService twice while a bind is pending; onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * These flags gate both adding the context-menu entries and acting on them in
	 * onContextItemSelected, so both checks must agree.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Phase of the blink: the label's next visibility.
	 */
	private boolean titleVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from fetch callbacks run
	 * on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent extra "AutoPlayTrack"; -1 means none, and it is consumed
	 * once by refreshAdapter or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service instance comes through the binder's stored reference; later code still
			// checks audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Brings the seek bar, times, title and buttons in line with whatever the service is
			// already doing.
			refreshPlaybackState();

            // If the service was already paused on this playlist, the elapsed time starts blinking
            // at once to show the pause.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

			if (playlist != null && audioService != null)
			{
				// Reconciles the two lists: a non-empty service list equal to ours is adopted so
				// index and state are shared, an empty or missing one is replaced by ours, and a
				// different non-empty one is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					boolean sameList = playlist.isSamePlaylist(servicePlaylist);
					if (sameList)
					{
                    	playlist = servicePlaylist;
						// Zero start position and no auto-play, so handing over the list does not
						// by itself start or resume playback.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Plays the requested track only if the service is stopped, or paused on another
				// list; for example, with autoPlayTrack 2 and a stopped player, track 2 starts,
				// while a track already playing on this list keeps going.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					// Reset so the launch request is acted on once even if the service connects
					// again.
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
            // Indicators show the persisted modes, which win over the playlist's or service's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected before this screen's own cache file is merged into
			// it.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio102637_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The cached adapter belongs to the service connection, so it goes when the service
			// does.
			cachedAdapter = null;
		}
	};

	// Toggles the elapsed time label on each tick so that it blinks
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Visibility is set from the current phase and the phase is then flipped, so each
				// tick alternates the label; stopping the timer is left to startTitleBlink, which
				// also makes the label visible again.
				if (titleVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the player once a second while it plays, reposting itself on the seek bar;
	 * rescheduling stops once the player is not playing or seekBar is null, which onStop sets.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// -1 means the player has no position; the label then shows 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						String timeStr = TimeFormatter.format(currentPosition);
						setCurrentTimeText(timeStr);
					} else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title followed by any non-empty artist, album and
	 * year in parentheses, for example "Song (A, 1999)" when the album is empty, then a space and
	 * the uri for remote items; an item with no title gives its uri alone.
	 */
	private String describeItem(AudioItem item)
	{
        String selectedTitle = "";
        if (item != null)
        {
            String bibleTitle = item.title;
            if (bibleTitle != null && bibleTitle.length() > 0)
            {
                String owner = item.artist;
                String producer = item.album;
                String presenter = item.year;
                boolean showDetails = false;
                if (owner != null && owner.length() > 0)
                    showDetails = true;
                if (producer != null && producer.length() > 0)
                    showDetails = true;
                if (presenter != null && presenter.length() > 0)
                    showDetails = true;
                if (!showDetails)
                {
                    selectedTitle = bibleTitle;
                } else
                {
                    selectedTitle = bibleTitle + " (";
                    // needComma becomes true after the first part written, so a separator appears
                    // only between parts present: artist and year alone give "A, 1999", with no
                    // leading comma.
                    boolean needComma = false;
                    if (owner != null && owner.length() > 0)
                    {
                        needComma = true;
                        selectedTitle += owner;
                    }
                    if (producer != null && producer.length() > 0)
                    {
                        if (needComma)
                        {
                            selectedTitle += ", ";
                        }
                        needComma = true;
                        selectedTitle += producer;
                    }
                    if (presenter != null && presenter.length() > 0)
                    {
                        if (needComma)
                        {
                            selectedTitle += ", ";
                        }
                        needComma = true;
                        selectedTitle += presenter;
                    }
                    selectedTitle += ")";
                }
                // Remote items get their uri appended so the recipient can find the stream or
                // file.
                if (item.isRemote())
                {
                    if (selectedTitle.length() > 0)
                        selectedTitle += " ";
                    selectedTitle += item.uri;
                }
            } else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    selectedTitle = item.uri;
            }
        }
        // Even a null item yields the listening_to text wrapped around an empty string.
        return getString(R.string.listening_to, selectedTitle);
	}

	/**
	 * Records the pending request, then checks WRITE_EXTERNAL_STORAGE: if it is granted the sound
	 * is set at once and the pending state cleared; if not, a rationale dialog or the system
	 * request runs, and onRequestPermissionsResult finishes the job with pendingTrackIndex.
	 */
	private void setSoundWithPermission(int soundType, int trackIndex)
	{
		pendingPermissionRequest = soundType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
	        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String message = getString(R.string.file_save_permission_request);
				// showConfirmDialog sends both buttons to this one listener, so the negative case
				// and the default case must reset the pending state here.
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the sound type, which onRequestPermissionsResult
							// maps back to a RingtoneManager type.
							ActivityCompat.requestPermissions(Audio102637.this, 
									new String[]{permission},
									pendingPermissionRequest);
							break;
										
						default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
					}
				});
			} else
			{
				ActivityCompat.requestPermissions(this, new String[]{permission}, 
						soundType);
			}
		} else
		{
			// Maps the request code to a RingtoneManager type; any other value sets nothing but
			// still clears the pending state.
			switch (soundType)
			{
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
				setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION:
				setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_ALARM_SOUND_PERMISSION:
				setSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing an age limit that the
	 * service applies; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.EltaLio.Audio102637.PlaylistManager.action.LOAD", null, this,
				Audio102637_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102637_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called by the fetch callbacks, possibly off the UI thread; it clears the fetch state at once
	 * and posts the dialog work to the handler, so removeDialog and showDialog run on the UI
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata meta)
	{
		trackInfoTask = null;
		gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() 
            {
            	@Override
            	public void run()
            	{
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Without usable metadata only the item title is shown; with it, the title
                    // gains two line separators and the song title, and the trackInfoShoutcast
                    // text gets five lines of status, listener counts and bitrate.
                    if (meta == null || meta == TrackMetadata.empty())
                    {
                    	trackInfoTitle = item.title;
                    	trackInfoShoutcast = "";
                    } else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + meta.getSongTitle();
                        else
                        	trackInfoTitle = item.title;
                        
                        StringBuilder sb =  new StringBuilder();
                        sb.append(getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, meta.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, meta.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, meta.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll resets to the top for new content, and showingTrackInfo must be set
                    // before showDialog because onPrepareDialog fills the view only while it is
                    // true.
                    trackInfoScrollY = 0;
            		showingTrackInfo = true;
            		showDialog(TRACK_INFO_DIALOG);
            		hasNewHtml(item.uri);
            	}
        	});
    	}
    }

	/**
	 * SHUFFLE tints the icon with the primary color and keeps the current drawable; sequential and
	 * any other mode reset the shuffle icon and use the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null)
		{
			int tint;
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = secondaryColor;
				break;
			case SHUFFLE:
				tint = primaryColor;
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = secondaryColor;
				break;
			}
			indicatorView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's list, shuffling it when turned on, and to the service's
	 * list; the service list is reshuffled only when it is not the same playlist as ours (or we
	 * have none), so one list is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSamePlaylist(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		// commit writes synchronously, so loadShuffleMode right after this sees the new value
		// under PLAYLIST_MODE.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * OFF and unknown modes use the plain repeat icon with the secondary tint; ONE_TRACK uses the
	 * repeat-one icon and ALL_TRACKS the plain icon, both tinted primary by the final
	 * setColorFilter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null)
		{
			int tint = secondaryColor;
			int resourceId;
			switch (repeatMode)
			{
			case OFF:
			default:
				resourceId = R.drawable.ic_repeat_black_24dp;
				tint = secondaryColor;
				break;
			case ONE_TRACK:
				resourceId = R.drawable.ic_repeat_one_black_24dp;
				tint = primaryColor;
				break;
			case ALL_TRACKS:
				resourceId = R.drawable.ic_repeat_black_24dp;
				indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = primaryColor;
				break;
			}
			indicatorView.setImageDrawable(getResources().getDrawable(resourceId));
			indicatorView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon and persists it under
	 * REPEAT_MODE, so getRepeatMode returns it from now on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Both buttons call okListener, so callers tell them apart by the which argument; back or
	 * outside-touch cancellation goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is true and the
	 * service holds this playlist, so another list playing shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Resolves the stored name to a path through the cache service; a missing service or an empty
	 * name counts as no file.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from the last recorded one; with lastBadHtml null, any
	 * non-null uri counts as new.
	 */
	private boolean hasNewHtml(String htm)
	{
		return htm != null && !htm.equals(lastBadHtml);
	}

	/**
	 * On API 23 and later, setting system sounds needs the write-settings grant, which only the
	 * system settings screen gives; the pending request is stored so onActivityResult can resume
	 * it.
	 */
	private void requestSettingsPermission(int soundType, int trackIndex)
	{
		pendingPermissionRequest = soundType;
		pendingTrackIndex = trackIndex;
		String permissionRequestMessage = getString(R.string.write_settings_permission_request);
		showConfirmDialog(permissionRequestMessage, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: uri opens the settings entry for package com.EltaLio.
					intent.setData(Uri.parse("package:com.EltaLio"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
					break;

				default:
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Carries the current track and player state from the service over to a freshly loaded list,
	 * then hands that list to the service; it returns early without handing over when the service
	 * is on a different playlist.
	 */
	private void copyPlaylistStateFromService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Index transfer is skipped when the service list equals the old local one;
				// otherwise the service's index is kept if it still points at its current item,
				// else the current item is looked up in the new list by item and then by uri.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else
						{
							currentTrack = -1;
						}
					}
                    // A lookup that failed leaves -1, which isValidIndex rejects, so the new list
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Runs whenever the service has a list, so the player state follows the service
				// even when no index was copied.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 means none: the primary color then comes from the toolbar theme's text color,
	 * and is left as it was if that theme attribute is missing; otherwise the swatch value is
	 * used. The secondary color is derived from the primary through the toolbar theme and falls
	 * back to the primary.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				Context textAppearanceId = ThemeUtils.createThemedContext(this, themeId);
				primaryColor = ThemeUtils.getTextColor(textAppearanceId);
			}
		} else
		{
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			Context textAppearanceId = ThemeUtils.createThemedContext(this, themeId);
			secondaryColor = ThemeUtils.getSecondaryColor(textAppearanceId, primaryColor);
		}

		// Transport buttons and time labels take the primary tint, while the shuffle and repeat
		// indicators take the secondary one until their update methods retint them by mode.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
	}

	/**
	 * Checks storage, playlist and index, rejects live streams and, on devices without telephony,
	 * ringtones, then leaves the work to SetRingtoneService with the item, the playlist folder and
	 * the type; any failure shows a toast.
	 */
	private void setSound(int trackIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// getSoundTypeName throws for an unknown type, so only the three
						// RingtoneManager types may reach here.
						String typeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else
					{
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			String typeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

	/**
	 * The item is taken from the adapter, so position is an adapter position; without an adapter
	 * item or a service nothing plays, although the playlist index has already moved.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// The track is chosen by the TRACK_INDEX extra of a started service intent, so
			// playback survives the unbind in onStop.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);

			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// When not bound, the same intent is bound and onServiceConnected refreshes the UI;
			// when bound, the refresh happens now.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				refreshPlaybackState();
			}
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType)
	{
		String soundTypeName = "";
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	private void setTrackTitle(String text)
	{
		// statusText is kept for the instance state and compared with the no_track text elsewhere,
		// so it must track what the title shows.
		this.statusText = text;
		if (titleView == null)
			titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * The builder's playlist is registered with the manager as its current playlist before the
	 * EXPAND intent is sent with the resource array ids; the manager saves after expanding, and
	 * its result arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102637.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio102637_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102637/playlist_84";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio102637_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102637_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102637_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102637_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102637_track_types);

		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102637_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener, and
	 * afterwards only swaps its playlist; then restores the saved scroll.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102637));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		// Same play rules as onServiceConnected; before the service is bound this block is
		// skipped, so a launch request waits for the connection.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else
			{
				// With no launch request and no pending refresh it returns early, leaving the
				// flags as they are.
				if (!refreshPending)
					return;
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
					playTrack(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * Named preference file for the shuffle and repeat modes; scroll state uses the per-activity
	 * getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The persisted mode comes first; loadRepeatMode gives OFF by default whenever preferences
	 * exist, so the playlist and service fallbacks apply only if no preference object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same rule as loadRepeatMode, with SEQUENTIAL as default.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}

		return shuffleMode;
	}

	private void restoreScrollPosition()
	{
		// The list index saved by saveScrollPosition; 0 when none is stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, as in an empty list. It is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", listIndex);
					// Player state and current track go into the same file as the scroll position.
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist the same as ours, whatever its player state;
	 * callers add isPlaying or getState for playback itself.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	private boolean canWriteSettings()
	{
		boolean result = false;
		// Before API 23 writing system settings needs no runtime grant.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
		{
			result = true;
		} else
		{
			result = android.provider.Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no telephony.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			} else
			{
				hasTelephony = true;
			}
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * With the menu item present the spinner action view is expanded; otherwise progressRunning
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
			progressRunning = true;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
	}

	/**
	 * Looks the seek bar up again each time because onStop drops it; with the service on this
	 * playlist the controls follow the player, otherwise everything resets to a stopped state with
	 * the no_track title.
	 */
	private void refreshPlaybackState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean playMatch = audioService != null && isPlayingCurrentPlaylist();
			if (playMatch)
			{
				seekBar.setEnabled(true);
				if (audioService.isPlaying())
				{
					// The duration sets the seek bar range, so progress values are in the same
					// unit as getPosition.
					seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is written only when no title is shown yet or
                    // the title is no_track, so a title from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						String timeStr = TimeFormatter.format(currentPosition);
						setCurrentTimeText(timeStr);
					} else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
                    int totalTime = audioService.getDuration();
                    String durationStr = "0:00";
                    if (totalTime != -1)
                    {
                        durationStr = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(durationStr);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
				} else
				{
					seekBar.setProgress(0);
				}

				// A drag seeks only when the service is on this playlist, but the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						if (fromTouch && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							String timeStr = TimeFormatter.format(progress);
							setCurrentTimeText(timeStr);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
                // The list is redrawn so row highlights for the former track are cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**
	 * The playlist is handed to the manager as its current list before the SAVE intent, because
	 * the intent names only the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102637.PlaylistManager.action.SAVE", null, this,
				Audio102637_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102637_playlist.json");
		Audio102637_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinker and leaves the elapsed-time label visible; used for every state except
	 * pause.
	 */
	private void startTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int clickedIndex)
	{
		// A negative index, as from a row without a position, is ignored.
		if (clickedIndex < 0)
		{
			return;
		}
		playTrack(clickedIndex);
		String eventName = getEventName();
		String screenName = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Every entry uses the track position as item id and the action as group id, which
		// onContextItemSelected decodes; the track info entry needs a non-null item, and the
		// ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio102637_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The settings screen's result code is not used: canWriteSettings is asked again, and a
	 * granted write resumes the pending request while a refused one drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
			} else
			{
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

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 with no playlist;
	 * previous and next drive the service when it holds this list, and otherwise only move the
	 * local index and redraw, without playing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

					int trackToPlay = playlist == null ? 0 : playlist.getCurrentIndex();
					intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackToPlay);
					intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = getEventName();
					String screenName = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null)
				{
					playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes based on the persisted value.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
				} else
				{
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
				
			} else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast
				// for each.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateItemContextMenu, and the group id picks
		// the action; -1 and unknown groups go to the base class, and every known group returns
		// true even if it did nothing.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId)
			{
			case MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
		            // Show track info
		            if (audioItem != null)
		            {
		            	// The item is stored before showDialog because onPrepareDialog reads it to
		            	// start the fetch.
		            	gettingTrackItem = audioItem;
		            	showDialog(GETTING_TRACK_INFO_DIALOG);
		            }
				}
				break;
			case MENU_RINGTONE:
				if (ringtoneEnabled)
				{
					// Without the write-settings grant that grant is asked for first, and
					// onActivityResult continues into setSoundWithPermission.
					if (canWriteSettings())
					{ 
						setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION, trackIndex);
					}
					else
						requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION, trackIndex);
				}
				break;
			case MENU_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    { 
                        setSoundWithPermission(REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION, trackIndex);
                    }
                    else
                        requestSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION, trackIndex);
                }
				break;
			case MENU_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    { 
                        setSoundWithPermission(REQUEST_WRITE_ALARM_SOUND_PERMISSION, trackIndex);
                    }
                    else
                        requestSettingsPermission(REQUEST_WRITE_ALARM_SOUND_PERMISSION, trackIndex);
                }
				break;
			case MENU_SHARE:
				if (shareEnabled)
				{
	                if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
                            String title = describeItem(audioItem);
							// Falls back to the app name when the description is empty.
							if (title.length() == 0)
							{
                                title = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeResId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, so equal
						// intents for different tracks are not merged into one by the system.
						int randomNumber = IdGenerator.next();
						final Playlist playlistCopy = playlist;
						final String title = audioItem.title;
						Intent serviceIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this,
								AudioService.class);
						serviceIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null)
							serviceIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", playlistCopy.id);
						serviceIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
								Audio102637_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							serviceIntent.putExtra("com.EltaLio.extra.TITLE", title);
						// The nested PendingIntent lets the service reload this playlist file
						// after the download, without this screen.
						Intent loadIntent = Audio102637_PlaylistManager.createLoadIntent(this,
								"Audio102637_playlist.json");
						serviceIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, randomNumber,
								serviceIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service gets the call directly; otherwise
							// AudioCacheService is started with DOWNLOAD, the uri and the play
							// intent to run when it finishes.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else
							{
								intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
								intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							String eventName = getEventName();
							String screenName = getActivityTitleForAnalytics();
						} else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same fallback as download-and-play, with AUTOPLAY false and no play
						// intent.
						if (audioCacheService == null)
						{
							intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
							startService(intent);
						} else
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Group 14 is handled the same as MENU_PLAY.
			case 14:
			case MENU_PLAY:
				playTrack(trackIndex);
				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				// Pause and stop act only when the service holds this playlist and the chosen
				// track is its current one.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_REMOVE:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the current track the player is also rewound to 0; in both branches the
					// cached size is reset to 0 through the cache service, and the list is redrawn
					// only if something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed)
					{
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
					}
				}
				break;
			case MENU_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else
						{
							audioCacheService.deleteItem(audioItem.uri);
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

	/**
	 * Builds the controls, restores saved state and then picks the playlist source: while the
	 * manager is loading or expanding it waits for its broadcast; an expandable list is loaded
	 * from the JSON file; otherwise the list is built from the resource arrays and shown at once.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio102637_activity_title);

		// initialize views
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout, which
			// onToolbarSwatchReady looks up by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

		ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's own size, so the layout can skip remeasuring it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeResId == -1)
			themeResId = ThemeResolver.resolve(this);
        boolean showingDialogAtLaunch = false;
		// Keys here must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
            showingDialogAtLaunch = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialogAtLaunch;
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    // A fetch still pending counts as a dialog at launch, which changes the age limit
		    // below.
		    if (gettingTrackItem != null)
		        showingDialogAtLaunch = true;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		boolean loading = Audio102637_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102637_track_types,
					R.array.Audio102637_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a dialog to restore passes 0
				// instead.
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || showingDialogAtLaunch)
					maxAgeMillis = 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio102637/playlist_84";
				builder = builder.fromResources(this, R.array.Audio102637_track_files, R.array.Audio102637_track_titles, R.array.Audio102637_track_descriptions, R.array.Audio102637_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
		    	refreshAdapter();
			}
		} else
		{
			// On a fresh start the flags are computed from the resources; after recreation the
			// restored values are kept.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio102637_track_types,
						R.array.Audio102637_track_files);
			}
			if (Audio102637_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 means no swatch yet; onToolbarSwatchReady applies the colors again when it arrives.
		applyThemeColors(-1);
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and both
	 * OK and cancel clear showingTrackInfo so it is not restored later; the progress dialog's
	 * cancel aborts the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// The cancel listener acts only while a fetch task exists.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar with its icon, or removed entirely.
		if (shareMenuVisible)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefreshAction is set; a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				startRefreshSpinner();
		} else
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
		// Only the fetch and the blinker stop here; unbinding and unregistering happen in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll is saved before expanding so refreshAdapter can restore it when the new
			// list arrives.
			saveScrollPosition();
			expandPlaylist();
            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat choices are handled only with a playlist present.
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
			Intent sendIntent = null;
			String title = "";
			// While playing, the share text uses the service's now-playing text, skipping empty or
			// no_track, plus the uri for a remote item; otherwise it describes the playlist's
			// current item, falling back to the app name.
			if (audioService != null && audioService.isPlaying())
			{
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    title = getString(R.string.listening_to, trackTitle);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				title = describeItem(playlist.getCurrentItem());
			}
			if (title.length() == 0)
			{
				title = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeResId));
			}
			sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
			startActivity(sendIntent);
			handled = true;
			break;
		// The shuffle choices leave handled false, so the base class also sees them.
		case R.id.shuffle_mode_off:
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

		// If we did handle it, return true; otherwise return false to let it be handled by the default handler.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll is saved on every pause so restoreScrollPosition can return to it.
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * For the track info dialog each of the five sections is shown with its text when non-empty,
	 * and otherwise its heading, divider and text are hidden; for the progress dialog the fetch is
	 * started here.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	if (id == TRACK_INFO_DIALOG)
    	{
    		if (showingTrackInfo && trackInfoView != null)
    		{
    			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (tv != null)
    			{
    				// An empty title shows the track_has_no_title text instead.
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
    					tv.setText(trackInfoTitle);
    				else
    					tv.setText(getString(R.string.track_has_no_title));
    			}
    	        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    	        View artistLine = trackInfoView.findViewById(R.id.artist_line);
    	        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
    	        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    	        {
    	            if (artistHeading != null)
    	                artistHeading.setVisibility(View.VISIBLE);
    	            if (artistLine != null)
    	                artistLine.setVisibility(View.VISIBLE);
    	            if (tv != null)
    	            {
    	                tv.setText(trackInfoArtist);
    	                tv.setVisibility(View.VISIBLE);
    	            }
    	        } else
    	        {
    	            if (artistHeading != null)
    	                artistHeading.setVisibility(View.GONE);
    	            if (artistLine != null)
    	                artistLine.setVisibility(View.GONE);
    	            if (tv != null)
    	                tv.setVisibility(View.GONE);
    	        }
    	        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    	        View albumLine = trackInfoView.findViewById(R.id.album_line);
    	        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
    	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    	        {
    	            if (albumHeading != null)
    	                albumHeading.setVisibility(View.VISIBLE);
    	            if (albumLine != null)
    	                albumLine.setVisibility(View.VISIBLE);
    	            if (tv != null)
    	            {
    	                tv.setText(trackInfoAlbum);
    	                tv.setVisibility(View.VISIBLE);
    	            }
    	        } else
    	        {
    	            if (albumHeading != null)
    	                albumHeading.setVisibility(View.GONE);
    	            if (albumLine != null)
    	                albumLine.setVisibility(View.GONE);
    	            if (tv != null)
    	                tv.setVisibility(View.GONE);
    	        }
    	        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    	        View yearLine = trackInfoView.findViewById(R.id.year_line);
    	        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
    	        if (trackInfoYear != null && trackInfoYear.length() > 0)
    	        {
    	            if (yearHeading != null)
    	                yearHeading.setVisibility(View.VISIBLE);
    	            if (yearLine != null)
    	                yearLine.setVisibility(View.VISIBLE);
    	            if (tv != null)
    	            {
    	                tv.setText(trackInfoYear);
    	                tv.setVisibility(View.VISIBLE);
    	            }
    	        } else
    	        {
    	            if (yearHeading != null)
    	                yearHeading.setVisibility(View.GONE);
    	            if (yearLine != null)
    	                yearLine.setVisibility(View.GONE);
    	            if (tv != null)
    	                tv.setVisibility(View.GONE);
    	        }
    	        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    	        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    	        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    	        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    	        {
    	            if (shoutcastHeading != null)
    	                shoutcastHeading.setVisibility(View.VISIBLE);
    	            if (shoutcastLine != null)
    	                shoutcastLine.setVisibility(View.VISIBLE);
    	            if (tv != null)
    	            {
    	                tv.setText(trackInfoShoutcast);
    	                tv.setVisibility(View.VISIBLE);
    	            }
    	        } else
    	        {
    	            if (shoutcastHeading != null)
    	                shoutcastHeading.setVisibility(View.GONE);
    	            if (shoutcastLine != null)
    	                shoutcastLine.setVisibility(View.GONE);
    	            if (tv != null)
    	                tv.setVisibility(View.GONE);
    	        }
    	        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    	        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    	        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
    	        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    	        {
    	            if (descriptionHeading != null)
    	                descriptionHeading.setVisibility(View.VISIBLE);
    	            if (descriptionLine != null)
    	                descriptionLine.setVisibility(View.VISIBLE);
    	            if (tv != null)
    	            {
    	                tv.setText(trackInfoDescription);
    	                tv.setVisibility(View.VISIBLE);
    	                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    	                if (scrollView != null)
    	                {
    	                	// The scroll is posted so it runs after the dialog lays out its text;
    	                	// earlier the scroll view has no content height.
    	                	scrollView.post(new Runnable() 
    	                	{
    	                		@Override
    	                		public void run()
    	                		{
    	                			scrollView.scrollTo(0, trackInfoScrollY);
    	                		}
    	                	});
    	                }
    	            }
    	        } else
    	        {
    	            if (descriptionHeading != null)
    	                descriptionHeading.setVisibility(View.GONE);
    	            if (descriptionLine != null)
    	                descriptionLine.setVisibility(View.GONE);
    	            if (tv != null)
    	                tv.setVisibility(View.GONE);
    	        }
    		}
    	} else if (id == GETTING_TRACK_INFO_DIALOG)
    	{ 
    		AudioItem item = gettingTrackItem;
    		if (item != null)
    		{
    			// A live stream is fetched only when its uri differs from lastBadHtml; otherwise
    			// the dialog opens at once with empty metadata.
    			if (item.type.isLiveStream())
    			{
            		if (hasNewHtml(item.uri))
            		{
            			gettingTrackItem = item;
            			TrackInfoListener callback = new StreamTrackInfoCallback(item);
                		Downloader downloader = new Downloader(callback);
                		trackInfoTask = downloader;
                		downloader.execute(item.uri);
            		} else
            			showTrackInfo(item, TrackMetadata.empty());
    			} else
    			{
    				gettingTrackItem = item;
    				TrackInfoListener callback = new FileTrackInfoCallback(item);
    	    		if (item.isAsset())
    	    		{
    					AssetInfoTask task = new AssetInfoTask(callback);
    					trackInfoTask = task;
        				String fileUri;
        				try
        				{
                            fileUri = item.uri;
        					// Asset paths are prefixed with the playlist folder; for example,
        					// folder "audio" and uri "a.mp3" give "audio/a.mp3".
        					String folder = (playlist != null) ? playlist.folder : null;
            				if (folder != null && !"".equals(folder))
            					fileUri = folder + '/' + fileUri;
        					task.execute(getAssets().openFd(fileUri));
        				} catch (IOException e)
        				{
        					e.printStackTrace();
        					trackInfoTask = null;
        					gettingTrackItem = null;
        		            if (handler != null)
        		            {
        		                handler.post(new Runnable()
        		                {
        		                	private AudioItem trackItem;
        		                	
        		                	public Runnable setTrackItem(AudioItem item)
        		                	{
        		                		trackItem = item;
        		                		return this;
        		                	}
        		                	
        		                	@Override
        		                    public void run()
        		                    {
        		                        if (trackItem != null)
        		                        {
        		                        	showTrackInfo(trackItem, TrackMetadata.empty());
        		                        }
        		                    }
        		                }.setTrackItem(item));
        		            }
        				}
    	    		} else
    	    		{
    	    			StreamInfoTask task = new StreamInfoTask(callback);
    	    			trackInfoTask = task;
    	    			task.execute(item.uri);
    	    		}
    			}
    		} else
    		{
                // With no item, as after a restore without one, the progress dialog is removed by
                // a posted runnable.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                    	@Override
                        public void run()
                        {
                        	removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
    		}
    	}
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	// Ticks the submenu entries matching the persisted shuffle and repeat modes, with unknown
    	// values treated as shuffle on and repeat off.
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null)
    	{
    		SubMenu submenu = item.getSubMenu();
    		if (submenu != null)
    		{
    			MenuItem subitem = null;
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			switch (shuffleMode)
    			{
    			case SEQUENTIAL:
    				subitem = submenu.findItem(R.id.shuffle_mode_off);
    				break;
    			case SHUFFLE:
    			default:
    				subitem = submenu.findItem(R.id.shuffle_mode_on);
    				break;
    			}
    			if (subitem != null)
    				subitem.setChecked(true);
    		}
    	}
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null)
    	{
    		SubMenu submenu = item.getSubMenu();
    		if (submenu != null)
    		{
    			MenuItem subitem = null;
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			switch (repeatMode)
    			{
    			case OFF:
    			default:
    				subitem = submenu.findItem(R.id.repeat_mode_off);
    				break;
    			case ONE_TRACK:
    				subitem = submenu.findItem(R.id.repeat_mode_single);
    				break;
    			case ALL_TRACKS:
    				subitem = submenu.findItem(R.id.repeat_mode_all);
    				break;
    			}
    			if (subitem != null)
    				subitem.setChecked(true);
    		}
    	}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the sound type chosen in setSoundWithPermission; a grant sets the
		// sound for pendingTrackIndex.
		switch (requestCode)
		{
		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case REQUEST_WRITE_ALARM_SOUND_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending state is cleared on every outcome, including denial and codes handled by the
		// base class.
		pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are reloaded: an EXPANDED status expands again, SAVED reloads
		// with a one-day limit (86,400,000 ms), and any other status does nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio102637_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that an instance is retained across this configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view, so the saved value matches what the user
        // sees.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Each start reads the player type again.
		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent is bound, not started, so binding alone does not start playback;
		// bindingInProgress blocks a second bind until onStop.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if the previous registration was removed by onStop.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
			filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
			filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
			filter.addAction("com.EltaLio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio102637.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102637.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102637.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Runs before the service connects on a fresh bind, so the controls may show no track
		// until onServiceConnected refreshes them.
		refreshPlaybackState();
	}

	/** Called when the activity is stopped */
	@Override
	public void onStop()
	{
		// Saves the playlist unless the manager is already saving or expanding, then cancels the
		// cache scan, unbinds and unregisters; views are dropped so lookups repeat on restart and
		// progressUpdater stops rescheduling.
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio102637_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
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
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// The swatch colors the music controls background, and the text color then tints the
		// controls.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The layout is set through the base activity's setContentView hook.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Passes fetched live-stream metadata to showTrackInfo; an error shows empty metadata so the
	 * dialog still opens with the title, and cancellation clears the fetch state and removes the
	 * progress dialog on the UI thread.
	 */
	private class StreamTrackInfoCallback implements TrackInfoListener
	{
		private AudioItem item;
		
		public StreamTrackInfoCallback(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo content)
		{
			TrackMetadata result = content;
			showTrackInfo(item, result);
		}

		@Override
		public void onError(String html, int code)
		{
			showTrackInfo(item, TrackMetadata.empty());
		}

		public void onDownloaderBitmap(Bitmap bitmap)
		{
		}

		public void onDownloaderByteArray(byte[] bytes)
		{
		}

		public void onDownloaderCancelled()
		{
            gettingTrackItem = null;
            trackInfoTask = null;
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                	@Override
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
		}
	}
	
	/**
	 * Same routing for file and asset fetches; on cancellation it clears only the fetch state,
	 * leaving the dialog to the progress dialog's own cancel listener.
	 */
	private class FileTrackInfoCallback implements TrackInfoListener
	{
        private AudioItem item;
        
        public FileTrackInfoCallback(AudioItem item)
        {
            this.item = item;
        }

		@Override
		public void onTrackInfo(TrackInfo content)
		{
			TrackMetadata result = content;
			showTrackInfo(item, result);
		}

		@Override
		public void onError(String html, int code)
		{
            showTrackInfo(item, TrackMetadata.empty());
		}

		public void onDownloaderBitmap(Bitmap bitmap)
		{
		}

		public void onDownloaderByteArray(byte[] bytes)
		{
		}

		public void onDownloaderCancelled()
		{
            gettingTrackItem = null;
            trackInfoTask = null;
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions.
	 */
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Load and expand results are handled alike: autoplay is worked out before the list is
			// replaced, and is true when the service has no list or holds one that is the same as
			// the old local list.
			boolean result = "com.EltaLio.Audio102637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (result)
			{
				boolean autoplay = audioService == null ? false
						: audioService.getPlaylist() == null ? true
								: audioService.getPlaylist().isSamePlaylist(playlist);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio102637_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					// The manager's list takes the persisted modes, so a loaded file does not
					// override the user's shuffle and repeat choice.
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					copyPlaylistStateFromService(playlist);
					refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back through the manager.
					savePlaylist();
					if (autoplay)
					{
						// autoplay is true only when audioService is non-null, so it is safe to
						// use here.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackState();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
				}
			} else 
			if ("com.EltaLio.Audio102637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so it is built afresh by expansion.
				expandPlaylist();
			} else if ("com.EltaLio.Audio102637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoplay = audioService == null ? false
						: audioService.getPlaylist() == null ? true
								: audioService.getPlaylist().isSamePlaylist(playlist);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio102637_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					copyPlaylistStateFromService(playlist);
					refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
					// No save here, since expandPlaylist asks the manager to save after expanding.
					if (autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if (!"com.EltaLio.Audio102637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.EltaLio.Audio102637.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
				// the UI, by stopping the spinner.
				String errorStatus = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					PlaylistStatus error = PlaylistStatus.valueOf(errorStatus);
					switch (error)
					{
					case ERROR_EXPANDING:
						stopRefreshSpinner();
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service holds this screen's playlist.
			String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
				switch (playerState)
				{
				// Preparing shows the pause button, stops blinking and resets the position;
				// Stopped resets the controls and blanks the title unless it already shows
				// no_track; Playing runs a full refresh; Paused starts blinking.
				case Preparing:
					if (audioService != null)
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					updatePlayPauseButtons(true);
					startTitleBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) Audio102637.this.findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
					break;
				case Playing:
					refreshPlaybackState();
					updatePlayPauseButtons(true);
					startTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null)
						titleBlinker.start();
					break;
				default:
					break;
				}
                // Every state change redraws the list so row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track; while stopped, any other title is blanked
				// unless no_track is already shown.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
			        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			            title = "";
				}
				setTrackTitle(title);
			} else if (!"com.EltaLio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.EltaLio.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that checks each playlist track's cache record against the files on disk and
	 * the player state, and reports whether anything changed so onPostExecute can redraw the list
	 * on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
        /**
         * doInBackground reads this activity's fields through it, so it has to be assigned before
         * execute.
         */
        Audio102637 owner;

        @Override
        protected final Object doInBackground(Object parms[])
        {
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
        		// When storage is unavailable checkFiles is false, so every cached file counts as
        		// missing and its downloaded flag is cleared.
        		boolean checkFiles = NetworkState.isStorageAvailable();
        		boolean autoDownload = NetworkState.isConnected();
        		if (owner.audioService != null)
            	{
            		boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
            		// For a list the service does not hold, an empty item stands as current, so
            		// only tracks matching it are treated as current.
            		AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    // isCancelled is checked before each track, so cancel from onStop ends the
                    // scan early.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null)
                        {
                        	String uri = track.uri;
                            boolean isCurrentItem = track.matches(currentItem);
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone loses the mark;
                                // one in DOWNLOADED state without the mark gets it if the file
                                // exists and is reset to NONE if not.
                                if (item.downloaded)
                                {
                                    boolean fileExists = false;
                                    if (checkFiles && owner.cacheFileExists(item.fileName))
                                    	fileExists = true;
                                    if (!fileExists)
                                    {
                                    	owner.audioCacheService.setItemDownloaded(uri, false);
                                    	updated = true;
                                    }
                                }
                                else
                                {
									if (item.state == CacheItem.CacheState.DOWNLOADED)
									{
	                                    boolean fileExists = false;
	                                    if (checkFiles && owner.cacheFileExists(item.fileName))
	                                    	fileExists = true;
	                                    if (fileExists)
	                                    {
	                                    	owner.audioCacheService.setItemDownloaded(uri, true);
	                                    } else
	                                    {
	                                    	owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	                                    }
	                                    updated = true;
									}
                                }
	                            CacheItem.CacheState state = item.state;
	                            // Queued items start downloading only while the network is
	                            // connected and the track is downloadable and not a live stream;
	                            // PLAYING or STREAMING marks on tracks that are no longer current
	                            // become STOPPED.
	                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
	                            {
	                                if (track.isDownloadable() && !track.type.isLiveStream())
	                                	owner.audioCacheService.downloadFile(track.uri);
	                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                	if (!isCurrentPlaylist || !isCurrentItem)
                                	{
	                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
	                                    updated = true;
                                	}
                                }
                            }
                            // This runs even for tracks without a cache record: the current track
                            // is marked STREAMING or PLAYING while playing and PAUSED while
                            // paused.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
            	} else
            	{
                    // Without a service only the file checks run, with no queue or playback marks.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null)
                        {
                        	String uri = track.uri;
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.downloaded)
                                {
                                    boolean fileExists = false;
                                    if (checkFiles && owner.cacheFileExists(item.fileName))
                                    	fileExists = true;
                                    if (!fileExists)
                                    {
                                    	owner.audioCacheService.setItemDownloaded(uri, false);
                                    	updated = true;
                                    }
                                }
                                else
                                {
                                	if (item.state == CacheItem.CacheState.DOWNLOADED)
                                	{
	                                    boolean fileExists = false;
	                                    if (checkFiles && owner.cacheFileExists(item.fileName))
	                                    	fileExists = true;
	                                    if (fileExists)
	                                    {
	                                    	owner.audioCacheService.setItemDownloaded(uri, true);
	                                    } else
	                                    {
	                                    	owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	                                    }
	                                    updated = true;
                                	}
                                }
                            }
                        }
                    }
            	}
            } else
            if (owner.playlist != null)
            {
            	AudioCacheService audiocacheservice = owner.audioCacheService;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged result leaves the list as it is.
            if (!isCancelled() && changed.booleanValue())
                if (owner.recyclerView != null)
                {
	                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
        }
	}
}
