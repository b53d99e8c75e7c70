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
 * Acts as the adapter's row click and context menu listener and, after onCreate wires it, as the
 * click listener for the play, pause, previous, next, shuffle and repeat controls.
 */
public class Audio102631 extends AndromoActivity implements
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	
/**
 * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters them,
 * so it must be set before onStart runs.
 */
private LocalBroadcastManager broadcastManager;

private boolean retainingConfig;

/**
 * -1 means the theme has not been resolved yet; onCreate resolves it once, and the share code uses
 * it to look up the app name for fallback text.
 */
int themeId = -1;
/**
 * Background color for the music controls panel, stored by onToolbarSwatchReady when a swatch
 * color other than -1 arrives.
 */
private int toolbarSwatchColor;
/**
 * Vertical scroll offset of the description in the track info dialog, captured in
 * onSaveInstanceState and reapplied by onPrepareDialog after a rebuild.
 */
int trackInfoScrollY;
/**
 * Item whose metadata is being fetched; a non-null value after a restart makes onCreate treat the
 * activity as loading, and it is cleared once showTrackInfo runs or the fetch is cancelled.
 */
AudioItem trackInfoItem;
/**
 * Inflated content of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads the scroll
 * view inside it.
 */
View trackInfoView;
/**
 * Running metadata task, kept so onDestroy and the progress dialog's cancel listener can cancel
 * it.
 */
TrackInfoTask trackInfoTask;
/**
 * Text fields shown in dialog 2; each empty or null value hides its section, and all of them are
 * saved and restored with the instance state.
 */
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoTitle;
String trackInfoDescription;
/**
 * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers reset it, and
 * onCreate uses it to load the playlist with a max age of 0.
 */
boolean showingTrackInfo;
/**
 * Last text passed to setTrackTitle, kept even when the title view is missing so the Stopped and
 * now-playing handlers can compare it with the no_track string.
 */
private String statusText;

/**
 * URL of the last page that was found not to be an Internet Radio stream.
 */
volatile String lastBadHtml;

/**
 * Set in onServiceConnected and cleared on disconnect or in onStop; playTrack binds again when it
 * is false.
 */
private boolean serviceBound = false;
/**
 * Keeps onStart from issuing a second bindService while a bind is still pending; onStop resets it
 * together with serviceBound.
 */
private boolean bindingInProgress = false;

private static boolean sInitialized = true;
/**
 * Shared by all instances; isParentReachable asks it with the "material" key.
 */
private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability(); 

/**
 * Saves the expandable status in onCreate() so it can be remembered even if the playlist has not finished loading.
 */
private boolean playlistExpandable;

/**
 * The index of the track to play once the playlist is loaded, or -1 if no track needs to be played.
 */
private int autoPlayTrackIndex = -1;

/**
 * When true, track 0 is played once both the playlist and the service are available;
 * onServiceConnected and refreshAdapter clear it after acting.
 */
private boolean autoPlayPending;

/**
 * Taken from the binder in onServiceConnected and set to null in onDestroy; may also be null if
 * the binder's reference was empty, so callers check it first.
 */
private AudioService audioService;

/**
 * Display rotation when the Activity was created.
 */
private int lastRotation = -1;

/**
 * Pending permission request code (ringtone operation) and track index, or -1 when none is pending.
 */
private int pendingPermissionRequest = -1;
private int pendingPermissionTrack = -1;
/**
 * Created lazily by showToast and reused, so a new message replaces the text of the same Toast
 * instead of creating another one.
 */
private Toast toast = null;

/**
 * Color for text and icons of the player controls.
 */
private int primaryColor = -536870913;

/**
 * Color for inactive shuffle and repeat indicators.
 */
private int accentColor = -536870913;

/**
 * Created in onCreate; onClick, playTrack, refreshAdapter and the receivers use it without a null
 * check, so they rely on onCreate having run.
 */
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * Set in onCreateOptionsMenu only when needRefresh is true and null otherwise; showRefreshAction
 * and hideRefreshAction expand and collapse its action view.
 */
private MenuItem refreshMenuItem;
/**
 * True when refresh progress was requested before the menu item existed; onCreateOptionsMenu then
 * starts it, and it is saved as "StartProgressWhenActionReady".
 */
private boolean progressRunning;
/**
 * Whether the refresh item stays in the options menu; set when the playlist is expandable and
 * saved with the instance state.
 */
private boolean needRefresh;
/**
 * Feature switches read by onCreateItemContextMenu and onContextItemSelected; a false value both
 * hides the entry and ignores its group id.
 */
private boolean ringtoneEnabled = false;
private boolean notificationEnabled = false;
private boolean alarmEnabled = false;
private boolean shareEnabled = true;
/**
 * When true the share item is shown as an action button; when false it is removed from the menu.
 */
private boolean shareInActionBar = true;

/**
 * Refreshed from PodcastPreferences in every onStart.
 */
private PlayerType playerType = PlayerType.STREAM;

/**
 * Cache service and its bound flag, set and cleared by cacheConnection; code that needs the cache
 * falls back to startService intents while it is null.
 */
private AudioCacheService cacheService;
private boolean cacheBound;

private CacheRequest cacheBinding;
/**
 * Cancelled and cleared in onStop so a background reconciliation does not outlive the visible
 * activity.
 */
private LoadCacheTask cacheTask;

/**
 * Each receiver is non-null exactly while registered: onStart creates and registers it only when
 * null, and onStop unregisters and nulls it, which prevents double registration.
 */
private AudioServiceReceiver audioServiceReceiver;
private SetRingtoneReceiver setRingtoneReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;

/**
 * Builds the event name by lowercasing "Audio" and appending "_event", giving "audio_event".
 */
private static String getAnalyticsEvent()
{
	return "Audio".toLowerCase() + "_event";
}

@Override
public final void onItemClick(int position)
{
	// Negative positions, such as an adapter reporting no position, are ignored instead of being
	// passed to playTrack.
	if (position < 0)
	{
		return;
	}

	playTrack(position);
	getAnalyticsEvent();
	getActivityTitleForAnalytics();
}

/**
 * Update cached item states without blocking the main thread.
 */
final class LoadCacheTask extends AsyncTask<Object, Object, Object>
{
	/**
	 * Owning activity; must be assigned before execute because doInBackground reads its playlist
	 * and services directly.
	 */
	Audio102631 activity;

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final Object doInBackground(Object... params) {
		Playlist list = activity.playlist;
		Boolean changed = false;

		// Without both a playlist and a bound cache service there is nothing to reconcile, so
		// false is returned.
		if (list != null && activity.cacheService != null) {
			// Network state is sampled once per run; a file is treated as present only when Wi-Fi
			// is up and the file exists, so while off Wi-Fi every downloaded item is marked not
			// downloaded.
			boolean wifi = NetworkState.isWifi();
			boolean online = NetworkState.isConnected();

			if (activity.audioService != null) {
				// When the service holds a different playlist, activeItem is the empty item, so no
				// row matches and every playing or streaming row is reset to STOPPED.
				boolean serviceIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem activeItem = serviceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

				// The cancel check in the loop condition lets onStop's cancel end the walk between
				// items.
				for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);

					if (item != null) {
						String uri = item.uri;
						boolean current = item.matches(activeItem);

						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							if (cacheItem.downloaded) {
								// Confirm that the downloaded file still exists.
								if (!(wifi && activity.fileExistsInCache(cacheItem.fileName))) {
									activity.cacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && activity.fileExistsInCache(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// Get cache item current state again in case it has changed.
							CacheItem.CacheState state = cacheItem.state;

							// Queued items start downloading only while online, and only if they
							// are downloadable and not live streams; otherwise they stay queued.
							if (online && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!serviceIsPlaying || !current)) {
								// Item is displayed as currently playing track, but it isn't anymore.
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The active item's record is then set from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused; in any other state continue
						// skips it without marking a change.
						if (serviceIsPlaying && current) {
							// Item is current active track in playlist.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}

							changed = true;
						}
					}
				}
			} else {
				// Without a bound audio service only the downloaded-file reconciliation runs; no
				// play states are touched.
				for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);

					if (item != null) {
						String uri = item.uri;

						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							if (cacheItem.downloaded) {
								if (wifi && activity.fileExistsInCache(cacheItem.fileName)) {
									continue;
								}

								activity.cacheService.setItemDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (wifi && activity.fileExistsInCache(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}
		} else if (activity.playlist != null) {
			AudioCacheService cache = activity.cacheService;
		}

		return changed;
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		// The result is the Boolean from doInBackground; when cancelled nothing is redrawn.
		Boolean changedResult = (Boolean)result;
		
		if (!isCancelled())
		{
			// The whole list is redrawn on any change because the task does not track which rows
			// changed.
			if (changedResult && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}

/**
 * Runs when the bind from onStart or playTrack completes: stores the service, refreshes the
 * controls, reconciles the playlists, then handles any pending autoplay request.
 */
private ServiceConnection audioConnection = new ServiceConnection()
{
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // The service comes from the binder's reference and can be null, which is why the branches
        // below test audioService again.
        audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
        serviceBound = true;

        // Ensure that button and labels reflect current active track.
        updateNowPlayingUi();

        // If current track was paused, make sure the current time is blinking.
        if (audioService != null && isPlayingThisPlaylist() &&
            audioService.getState() == AudioService.PlayerState.Paused)
        {
            startBlinking();
        }

        // If the service already holds a non-empty copy of this playlist, the activity adopts the
        // service's instance so both share one current index; if the service holds no list or an
        // empty one, it receives ours; a different non-empty list is left alone.
        if (playlist != null && audioService != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null && serviceList.size() != 0)
            {
                if (playlist.isSamePlaylist(serviceList))
                {
                    playlist = serviceList;
                    // startPosition is reset to 0 and autoplay turned off, so handing over the
                    // list does not itself request playback.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // Replace copy with reference to the active playlist.
                        adapter.setPlaylist(serviceList);
                    }
                }
            }
            else
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
            }

            // An autoplay request from the intent starts its track only when the service is
            // stopped, or paused on another playlist, so a session of this list is not restarted;
            // the request is cleared either way.
            if (autoPlayTrackIndex >= 0)
            {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        // Indicators are redrawn after the service arrives because getShuffleMode and
        // getRepeatMode can fall back to the service's modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        serviceBound = false;
    }

};

/**
 * Set up for the audio cache service; on connect it stores the service, marks it bound and points
 * it at the shared cache file.
 */
private ServiceConnection cacheConnection = new ServiceConnection()
{

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
        cacheBound = true;

        // The shared file is selected before mergeAndDelete is called with this activity's own
        // cache file name, and that order is kept.
        cacheService.selectFile("audio_cache.dat");
        cacheService.mergeAndDelete("Audio102631_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        cacheBound = false;
        // Clearing cacheBinding along with the flag drops the stale request on disconnect.
        cacheBinding = null;
    }

};

private void setCurrentTime(String text)
{
	if (currentTimeView == null)
	{
		currentTimeView = (TextView)findViewById(R.id.time_current);
	}

	if (currentTimeView != null)
	{
		currentTimeView.setText(text);
	}
}

private void setTotalTime(String text)
{
	if (totalTimeView == null)
	{
		totalTimeView = (TextView)findViewById(R.id.time_total);
	}
	
	if (totalTimeView != null)
	{
		totalTimeView.setText(text);
	}
}

private void setTrackTitle(String text)
{
	statusText = text;

    if (trackTitleView == null)
    {
        trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    
    if (trackTitleView != null)
    {
		trackTitleView.setText(text);
    }
}

/**
 * Handler instance for posting Runnables to the UI thread.
 */
private final Handler handler = new Handler();

/**
 * Toggles the current-time label on each tick; startBlinking runs it while paused and stopBlinking
 * ends it and leaves the label visible.
 */
private BlinkTimer blinker = new BlinkTimer(new Runnable()
{

    @Override
    public final void run()
    {
        if (currentTimeView != null)
        {
            // The flag flips after each tick, so a false flag hides the label and the next tick
            // shows it again.
            currentTimeView.setVisibility(currentTimeBlinking ? View.VISIBLE : View.INVISIBLE);
            currentTimeBlinking = !currentTimeBlinking;
        }
    }

});

/**
 * Polls the service position once a second while it is playing and reschedules itself through the
 * seek bar; once playback stops the chain ends until updateNowPlayingUi posts it again.
 */
private Runnable progressUpdater = new Runnable()
{
	@Override
	public final void run()
	{
		if (audioService != null)
		{
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				
				// A position of -1 means the track has no position yet, so the label shows "0:00"
				// instead of a formatted time.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	}
};

@Override
public void onClick(View view)
{
    if (view != null)
    {
        if (view.getId() == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the current playlist to the service and starts at the playlist's
                // current index, or 0 without a playlist, through the service's play action
                // intent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
            }
        }
        else if (view.getId() == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (view.getId() == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (view.getId() == R.id.prev)
        {
            // With the service on this playlist, previous and next go through the service;
            // otherwise only the local cursor moves and the list is redrawn so the highlight
            // follows without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
            	playlist.previous();

            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	
            	if (adapter != null)
            	{
            		adapter.notifyDataSetChanged();
            	}
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (view.getId() == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
            	playlist.next(Playlist.AdvanceReason.MANUAL);
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	
            	if (adapter != null)
            	{
            		adapter.notifyDataSetChanged();
            	}
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (view.getId() == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (view.getId() == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // at each step.
            switch (getRepeatMode())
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
        }
    }
}

private boolean isPlayingThisPlaylist()
{
    // True only when the service is bound, a playlist exists and isSamePlaylist matches it with
    // the service's list.
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
}

/**
 * Receives the audio service's local broadcasts and updates the controls; everything is dropped
 * while the service is unbound or on another playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (!isPlayingThisPlaylist())
		{
			// Ignore messages that concern a different playlist.
			return;
		}

		if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
		{
			// Update playback status text and play/pause buttons when audio state has changed.
			String state = intent.getStringExtra("com.EltaLio.extra.STATE");
			intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			
			// Enum.valueOf throws on a missing or unknown state name, so the service must send one
			// of the PlayerState names.
			switch (AudioService.PlayerState.valueOf(state))
			{
			case Preparing:
				// Preparing shows the now-playing text and the pause button, stops blinking and
				// resets progress to zero for the new track.
				if (audioService != null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				updatePlayPauseButtons(true);
				stopBlinking();

				if (seekBar != null)
				{
					seekBar.setProgress(0);
				}

				setCurrentTime("0:00");
				break;

			case Stopped:
				// The seek bar is looked up again because onStop nulls it and it may not have been
				// found since.
				if (seekBar == null)
				{
		            seekBar = (SeekBar)findViewById(R.id.seekbar);
				}

				if (seekBar != null)
				{
					seekBar.setProgress(0);
				}
	
				setCurrentTime("0:00");
				updatePlayPauseButtons(false);
				
				stopBlinking();

				// On stop the title is blanked unless it already reads no_track, so that
				// placeholder survives.
				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
	                setTrackTitle("");
				}

				break;

			case Playing:
				// Playing refreshes the full controls, duration and progress updater included,
				// then shows the pause button.
				updateNowPlayingUi();
				updatePlayPauseButtons(true);
				stopBlinking();
                break;

			case Paused:
				// Paused shows the play button and blinks the current time; the case then falls
				// into default, which only breaks.
				updatePlayPauseButtons(false);
				startBlinking();

			default:
				break;
			}

            // Rows reflect play state, so the list is redrawn after every state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
		}
		else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
		{
			// Update position in currently playing track.
			if (seekBar != null)
			{
				// A missing position extra is read as 0.
				int position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
	
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
		}
		else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
			
			// An empty or missing text becomes the no_track placeholder; a non-empty text is
			// blanked while the service is stopped and the title holds anything other than
			// no_track.
			if (nowPlayingText == null || nowPlayingText.length() == 0)
	        {
	            nowPlayingText = getString(R.string.no_track);
	        }
	        else
	        {
	            if (audioService != null)
	            {
	                if (audioService.getState() == AudioService.PlayerState.Stopped)
	                {
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                    {
	                        nowPlayingText = "";
	                    }
	                }
	            }
	        }

			setTrackTitle(nowPlayingText);
		}
		else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action))
		{
		}
		else if ("com.EltaLio.broadcast.ERROR".equals(action))
		{
			String error = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");

			// Only a present error message replaces the title; a missing extra leaves it
			// unchanged.
			if (error != null)
			{
				setTrackTitle(error);
			}
		}
	}
}

/**
 * Receives the results of SetRingtoneService requests.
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

/**
 * Listen for broadcasts from download service.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
	
}

/**
 * Listen for responses to PlaylistManager requests.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before the field is replaced, so it compares the service with the old list,
			// and it is also true when the service holds no playlist at all.
			boolean serviceIsPlaying = audioService != null &&
				(audioService.getPlaylist() == null ||
				audioService.getPlaylist().isSamePlaylist(playlist));
            // Modes are read before the swap so the current shuffle and repeat settings carry over
            // onto the newly loaded list.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist sharedList = Audio102631_PlaylistManager.getSharedPlaylist();

			if (sharedList != null)
			{
				playlist = sharedList;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Syncing comes before refreshAdapter so the adapter already sees the current
                // index taken from the service.
                syncServicePlaylist(playlist);

                // Display loaded list items.
                refreshAdapter();
                
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // The loaded list is written back and becomes the manager's shared playlist again.
                savePlaylist();
                
                if (serviceIsPlaying)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }

                // Ensure that button and labels reflect current active track.
                updateNowPlayingUi();
                
                // If current track was paused, make sure the current time is blinking.
                if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
                {
                    startBlinking();
            	}
			}
		}
		else if ("com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// With no saved playlist available it is rebuilt from the track resources instead.
			expandPlaylist();
		}
		else if ("com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same adoption as PLAYLIST_LOADED, without a save here, because expandPlaylist
			// already asks the manager to save after expanding.
			boolean serviceIsPlaying = audioService != null &&
				(audioService.getPlaylist() == null ||
				audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist sharedList = Audio102631_PlaylistManager.getSharedPlaylist();

			if (sharedList != null)
			{
				playlist = sharedList;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);

                // Display expanded list items.
                refreshAdapter();
                
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
               
                if (serviceIsPlaying)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
			}

            // Refresh progress is hidden even when no shared list came back, so the spinner does
            // not stay up.
            hideRefreshAction();
		}
		else if ("com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.EltaLio.Audio102631.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");

	        // Only ERROR_EXPANDING acts, hiding refresh progress; other statuses are ignored, and
	        // an unknown status name makes valueOf throw.
	        if (status != null)
	        {
	            switch (PlaylistStatus.valueOf(status))
	            {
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

/**
 * Hands the given playlist to the audio service, keeping the current track position when the
 * service already plays an equivalent list.
 */
private void syncServicePlaylist(Playlist sharedList)
{
    // Does nothing until both the service and a list exist; otherwise the service ends up holding
    // sharedList unless the early return below fires.
    if (audioService != null && sharedList != null)
    {
        Playlist serviceList = audioService.getPlaylist();

        if (serviceList != null)
        {
            Playlist.prepare();

            // Note the test uses the playlist field, not the parameter; the receivers set the
            // field to the shared list just before calling, so they match.
            if (!serviceList.isEqualTo(playlist))
            {
                // A service list for a different playlist is left in place and the service is not
                // given the new one.
                if (!serviceList.isSamePlaylist(sharedList))
                {
                    return;
                }

                // The service's index is kept when it still points at the service's current item;
                // otherwise the item is searched in the new list, first by identity and then by
                // uri, so if it moved from row 4 to row 6 after a reload, 6 is used.
                int index = serviceList.getCurrentIndex();

                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        index = sharedList.indexOf(currentItem);

                        if (index == -1)
                        {
                            index = sharedList.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // Only a valid index is applied; -1 leaves the new list's own current index as it
                // is.
                if (sharedList.isValidIndex(index))
                {
                    sharedList.setCurrentIndex(index);
                }
            }

            // The player state is copied so saveListPosition can store it for this list.
            sharedList.playerState = audioService.getState();
        }

        audioService.setPlaylist(sharedList);
        audioService.startPosition = 0;
    }
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
    // 50 is the request code requestWriteSettingsPermission uses for the system settings screen;
    // on return the pending ringtone operation is retried if permission was granted, otherwise it
    // is dropped.
    if (requestCode == 50)
    {
        if (canWriteSettings())
        {
            if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
            {
                setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
            }
        }
        else
        {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
}

@Override
public boolean onContextItemSelected(MenuItem item)
{
	final int itemId = item.getItemId();
	
	if (itemId != -1)
	{
		switch (item.getGroupId())
		{
		// Groups 1, 2 and 3 set ringtone, notification and alarm sounds: write-settings permission
		// is checked first, and setRingtoneWithPermission then handles storage permission.
		case 1:
			if (ringtoneEnabled)
			{
                if (canWriteSettings())
				{
                    setRingtoneWithPermission(1, itemId);
				}
                else
                {
                    requestWriteSettingsPermission(1, itemId);
                }
			}
			break;

		case 2:
			if (notificationEnabled)
			{
                if (canWriteSettings())
				{
                    setRingtoneWithPermission(2, itemId);
				}
                else
                {
                    requestWriteSettingsPermission(2, itemId);
                }
			}
			break;

		case 3:
			if (alarmEnabled)
			{
                if (canWriteSettings())
				{
                    setRingtoneWithPermission(3, itemId);
				}
                else
                {
                    requestWriteSettingsPermission(3, itemId);
                }
			}
			break;
			
		// Share sends the describeItem text through a chooser-free ACTION_SEND intent, with toasts
		// when the playlist or item is missing.
		case 4:
			if (shareEnabled)
			{
	            Intent shareIntent = null;
	
	            if (playlist != null)
	            {
	            	AudioItem audioItem = playlist.getItem(itemId);
	                
	                if (audioItem != null)
	                {
	                    String subject = describeItem(audioItem);

	                    if (subject.length() == 0)
	                    {
	                        subject = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
	                    }

	                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	                    shareIntent.setType("text/plain");
	                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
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
	            {
	                startActivity(shareIntent);
	            }
			}
			break;

		// Stores the item and shows progress dialog 3, whose onPrepareDialog starts the metadata
		// fetch.
		case 6:
	        if (playlist != null)
	        {
	            AudioItem audioItem = playlist.getItem(itemId);
	            
	            if (audioItem != null)
	            {
	                trackInfoItem = audioItem;
	                showDialog(3);
	            }
	        }
			
			break;

		// Download-then-play: a PLAY intent for AudioService is wrapped in a PendingIntent and
		// given to the cache service as the action to fire once the file is ready.
		case 11:
            if (playlist != null)
            {
	            AudioItem audioItem = playlist.getItem(itemId);

	        	if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
	            {
		            Intent intent;

                    // Each PendingIntent gets its own request code from IdGenerator, so the play
                    // and load intents are not merged into one PendingIntent.
                    int serviceRequestCode = IdGenerator.next();
		            Playlist list = playlist;
		            String trackTitle = audioItem.title;
		            intent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
		            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
		            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
		            
		            if (list != null)
		            {
		                intent.putExtra("com.EltaLio.extra.PLAYLIST_ID", list.id);
		            }

                    intent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio102631_PlaylistManager.getActionPrefix());

		            if (trackTitle != null && !trackTitle.isEmpty())
		            {
		            	intent.putExtra("com.EltaLio.extra.TITLE", trackTitle);
		            }

                    // Lets the audio service reload this playlist when needed.
                    Intent loadPlaylist = Audio102631_PlaylistManager.buildLoadIntent(this, "Audio102631_playlist.json");
                    intent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
                    	PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

                    PendingIntent serviceIntent = PendingIntent.getService(this, serviceRequestCode, intent, 0);

                    if (serviceIntent != null)
                    {
                        // A bound cache service is called directly; otherwise an equivalent
                        // DOWNLOAD intent with the autoplay extras is sent through startService.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, serviceIntent);
                        }
                        else
                        {
                            intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                            intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", serviceIntent);

                            startService(intent);
                        }

    					getAnalyticsEvent();
    					getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
	            }
            }

	        break;
	
		case 12:
            if (playlist != null)
            {
	            AudioItem audioItem = playlist.getItem(itemId);

            	if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
	            {
		            // Download-only: same two paths as above, with AUTOPLAY false and no play
		            // intent.
		            if (cacheService != null)
		            {
		                cacheService.downloadFile(audioItem.uri);
		            }
		            else
		            {
			            Intent intent;
		                intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
		                startService(intent);
		            }
	            }
            }
	    
			break;
	
	    case 13:
	        // Cancelling a download needs the bound cache service; without it the request is
	        // ignored.
	        if (playlist != null && cacheService != null)
	        {
	            AudioItem audioItem = playlist.getItem(itemId);

            	if (audioItem != null)
	            {
		            cacheService.cancelDownload(audioItem.uri);
	            }
	        }
	
			break;
	    
		case 14:
		case 15:
			// Both group ids play the selected track.
			playTrack(itemId);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
            break;
		
		case 16:
            if (audioService != null && playlist != null)
            {
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track.
                boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId);

                if (serviceIsPlaying)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

	        break;

		case 17:
            if (audioService != null && playlist != null)
            {
                boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId);

                if (serviceIsPlaying)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

	        break;

		case 18:
            if (audioService != null && playlist != null)
            {
            	boolean resetList = false;
                boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                	playlist.isCurrentIndex(itemId);

                // Restart seeks the current track to 0; in both branches the cached size is reset
                // to 0 when the cache service is bound, and the list is redrawn only if something
                // was reset.
                if (serviceIsPlaying)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    
                    if (cacheService != null)
                    {
                    	cacheService.setItemSize(playlist.getUri(itemId), 0);
                    }
                    
                    resetList = true;
                }
                else
                {
                    if (cacheService != null)
                    {
                    	cacheService.setItemSize(playlist.getUri(itemId), 0);
                    	resetList = true;
                    }
                }
                
                if (resetList)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                	if (adapter != null)
                	{
                		adapter.notifyDataSetChanged();
                	}
                }
            }

	        break;

		case 19:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null)
                {
                    // Deleting goes through the bound cache service, or a DELETE intent when it is
                    // not bound.
                    if (cacheService != null)
                    {
                        cacheService.deleteFile(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }

            break;
	    
		default:
			return super.onContextItemSelected(item);
		}
		
		// Every listed group reports handled, even when its feature flag or null checks made it do
		// nothing.
		return true;
	}
	else
	{
		return super.onContextItemSelected(item);
	}
}

@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position)
{
	// Invalid positions get an empty menu; otherwise the track position is used as the item id so
	// onContextItemSelected can find the track again.
	if (playlist != null &&
		playlist.isValidIndex(position))
	{
		AudioItem item = playlist.getItem(position);

        if (item != null)
        {
        	menu.setHeaderTitle(item.title);
    		// Track info is offered only for a real item; a null item gets the generic header and
    		// no info entry.
    		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

		// The ringtone entry also needs a device that reports a phone type.
		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
	
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
	
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);
    
	// The share item is forced into the action bar with its icon, or removed entirely.
	if (shareInActionBar)
	{
		MenuItem item = menu.findItem(R.id.share);

		if (item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	        if (item != null)
	        {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        item.setIcon(R.drawable.ic_share_black_24dp);
	        }
		}
	}
	else
	{
		menu.removeItem(R.id.share);
	}
	
	// The menu may be built after an expansion has started, so progress deferred in
	// progressRunning is started here.
	if (needRefresh)
	{
		refreshMenuItem = menu.findItem(R.id.refresh);
	
		if (progressRunning)
		{
			showRefreshAction();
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
public boolean onOptionsItemSelected(MenuItem item)
{
	boolean handled = false;

	switch (item.getItemId())
	{
        case R.id.goto_current_track:
            // No track is currently active.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

            break;

        case R.id.repeat_mode_off:
            // Repeat modes from the menu need a playlist, pass no toast text, and mark the item
            // handled.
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

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;

		case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;

			break;

		case R.id.share:
			// Share text prefers the service's now-playing title wrapped in listening_to, with the
			// stream uri appended for remote items, then the playlist's current item, then the app
			// name.
			String subject = "";

            if (audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
    
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    subject = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
    
                if (audioItem != null && audioItem.isRemote())
                {
                    // A space separates the title part from the uri only when a title part exists.
                    if (subject.length() > 0)
                    {
                        subject += " ";
                    }
    
                    subject += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                subject = describeItem(playlist.getCurrentItem());
            }
                
			if (subject.length() == 0)
			{
				subject = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
			}
			
		    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
			startActivity(shareIntent);
			
			handled = true;
			break;

		case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;

			break;

		case R.id.refresh:
		    {
                // The scroll position is saved before expanding so refreshAdapter restores it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
				expandPlaylist();
		        getAnalyticsEvent();
				getActivityTitleForAnalytics();
			    handled = true;
		    }

			break;

		case R.id.stop:
			{
	            if (audioService != null)
	            {
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	
		        handled = true;
			}

			break;

		default:
			break;
	}

	return handled ? true : super.onOptionsItemSelected(item);
}

@Override
public void onCreate(Bundle savedInstance)
{
	// Order matters: the base class sets the content view, the controls stub is inflated before
	// any button lookup, and the playlist is loaded or built after saved state has been read.
	super.onCreate(savedInstance);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    
	setToolbarTitle(R.string.Audio102631_activity_title);
    
    // Inflate the music controls panel.
    {
        int stubId = R.id.music_controls;
        ViewStub stub = (ViewStub)findViewById(stubId);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
        	// An inflated id of NO_ID keeps the layout's own ids on the inflated views.
        	stub.setInflatedId(View.NO_ID);
        	
        	// If the stub does not inflate, it is hidden and the controls stay absent; the lookups
        	// below then return null and are skipped.
        	if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
        	}
        }
    }

    if (playButton == null)
    {
        playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null)
    {
        playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
        pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
        pauseButton.setOnClickListener(this);
    }

    ImageButton prev = (ImageButton)findViewById(R.id.prev);

    if (prev != null)
    {
        prev.setOnClickListener(this);
    }

    ImageButton next = (ImageButton)findViewById(R.id.next);

    if (next != null)
    {
        next.setOnClickListener(this);
    }

    ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (indicatorShuffle != null)
    {
        indicatorShuffle.setOnClickListener(this);
    }

    ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);

    if (indicatorRepeat != null)
    {
        indicatorRepeat.setOnClickListener(this);
    }

    // The layout must contain this RecyclerView; it is used without a null check here and later.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1)
    {
        themeId = ThemeResolver.resolve(this);
    }

    boolean isLoading;

    // A showing dialog 2 or a pending metadata fetch marks the activity as loading, which forces a
    // playlist max age of 0 below.
    if (savedInstance != null)
    {
        isLoading = savedInstance.getBoolean("ShowingTrackInfo");
        showingTrackInfo = isLoading;
        // The key must match the one written in onSaveInstanceState.
        lastBadHtml = savedInstance.getString("LastBad7Html");
        trackInfoItem = (AudioItem)savedInstance.getParcelable("GettingTrackInfo");

        if (trackInfoItem != null)
        {
            isLoading = true;
        }

        trackInfoTitle = savedInstance.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstance.getString("TrackInfoArtist");
        trackInfoYear = savedInstance.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstance.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

        statusText = savedInstance.getString("StatusText");
        
        // The saved title is shown at once so the controls do not flash no_track until the service
        // connects.
        if (statusText != null)
        {
        	setTrackTitle(statusText);
        }

        progressRunning = savedInstance.getBoolean("StartProgressWhenActionReady");
        needRefresh = savedInstance.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
    }
    else
    {
        isLoading = false;
    }

    Intent intent = getIntent();

    if (intent != null)
    {
    	// -1 means no autoplay was requested.
    	autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is idle, an expandable playlist is requested from it and everything else
    // is built synchronously from the resource arrays and shown at once.
    if (!Audio102631_PlaylistManager.isLoadingOrExpanding(this))
    {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio102631_track_types, R.array.Audio102631_track_files);

        if (playlistExpandable)
    	{
            needRefresh = true;
		    // The max age is 86400000 milliseconds, 24 hours, unless track info state was
		    // restored, in which case 0 is passed.
		    loadPlaylist(!showingTrackInfo && !isLoading ? 86400000L : 0L);
        }
    	else
    	{
		    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    // Built with the same name, source, modes and owner that expandPlaylist gives the
		    // manager.
		    builder.name = "Audio102631/playlist_74";
            Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio102631_track_files,
            	R.array.Audio102631_track_titles, R.array.Audio102631_track_descriptions,
            	R.array.Audio102631_track_types);
		    tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		    tracksBuilder.shuffleMode = getShuffleMode();
		    tracksBuilder.repeatMode = getRepeatMode();
		    tracksBuilder.ownerClassName = getClass().getName();
		    playlist = tracksBuilder.build();
		    refreshAdapter();
    	}
    }
    else
    {
    	// While the manager is busy the activity waits for its broadcasts; the expandable flag is
    	// recomputed only on a fresh start, since restored state already holds it.
    	if (savedInstance == null)
    	{
            needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio102631_track_types,
                R.array.Audio102631_track_files);
    	}

    	if (Audio102631_PlaylistManager.isExpanding(this))
    	{
    	    showRefreshAction();
    	}
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Remember current display rotation.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
    {
        lastRotation = display.getRotation();
    }

    // Apply themed colors to widgets.
    applyThemeColors(-1);
}

/**
 * Update views with given theme color, or with the toolbar theme's color when -1 is given.
 */
private void applyThemeColors(int themeColor)
{
	ImageView iconButton;

    // -1 asks for the toolbar theme's text color; if the theme attribute does not resolve, the
    // current primaryColor is kept.
    if (themeColor == -1)
    {
    	int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (attrId != 0)
        {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrId));
        }
    }
    else
    {
        primaryColor = themeColor;
    }

    // The accent starts equal to primary and is replaced by the theme's secondary color derived
    // from it when the toolbar theme resolves.
    accentColor = primaryColor;

    int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (attrId != 0)
    {
    	accentColor = ThemeUtils.getSecondaryColor(
    		ThemeUtils.createThemedContext(this, attrId),
    		primaryColor);
    }

    iconButton = (ImageView)findViewById(R.id.play);

    if (iconButton != null)
    {
        iconButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    iconButton = (ImageView)findViewById(R.id.pause);

    if (iconButton != null)
    {
        iconButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);

    if (textView != null)
    {
        textView.setTextColor(primaryColor);
    }

    textView = (TextView)findViewById(R.id.time_current);

    if (textView != null)
    {
        textView.setTextColor(primaryColor);
    }

    iconButton = (ImageView)findViewById(R.id.prev);

    if (iconButton != null)
    {
        iconButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    iconButton = (ImageView)findViewById(R.id.next);

    if (iconButton != null)
    {
        iconButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    iconButton = (ImageView)findViewById(R.id.indicator_shuffle);

    // The shuffle and repeat indicators start in the accent color; updateShuffleIndicator and
    // updateRepeatIndicator switch active modes to primary.
    if (iconButton != null)
    {
        iconButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    iconButton = (ImageView)findViewById(R.id.indicator_repeat);

    if (iconButton != null)
    {
        iconButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);

    if (textView != null)
    {
        textView.setTextColor(primaryColor);
    }

}

@Override
protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
{
	LinearLayout layout;

	// -1 means no swatch, so the panel background is left alone; primaryColor -1 likewise makes
	// applyThemeColors fall back to the theme.
	if (swatchColor != -1)
	{
        // Use toolbar swatch color for music controls background.
        toolbarSwatchColor = swatchColor;

        layout = (LinearLayout)findViewById(R.id.music_controls);

        if (layout != null)
        {
        	layout.setBackgroundColor(toolbarSwatchColor);
        }
    }

	applyThemeColors(primaryColor);
}

@Override
public Object onRetainCustomNonConfigurationInstance()
{
	retainingConfig = true;
	return super.onRetainCustomNonConfigurationInstance();
}

@Override
protected void onUserLeaveHint()
{
}

@Override
public String[] getParentClassNamesArray()
{
	// Possible parent activities come from a string array resource.
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean getHandleCustomWindowColor()
{
    return false;
}

@Override
public void onDelayedAdLoad()
{
    super.onDelayedAdLoad();
    // Reloads the content ad into the same container onCreate used.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

@Override
public void onDestroy()
{
	// Ensure that the track info task doesn't continue when the Activity is destroyed.
    if (trackInfoTask != null)
    {
        // Cancelling the task keeps its callback from posting track info into a destroyed
        // activity.
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }

    trackInfoItem = null;
	audioService = null;
	// The blinker would otherwise keep toggling a view of the destroyed activity.
	blinker.stop();

	super.onDestroy();
}

/**
 * Save scroll position for restoring later.
 */
@Override
public void onPause()
{
	super.onPause();

	// List position is stored on every pause so restoreListPosition can return to it after the
	// playlist reloads.
	saveListPosition();
	retainingConfig = false;
}

private String describeItem(AudioItem item)
{
	String text = "";

	if (item != null)
	{
		String title = item.title;
	
		if (title != null && title.length() > 0)
		{
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			
			boolean isAlbum = album != null && album.length() > 0;
			boolean isArtist = artist != null && artist.length() > 0;
			boolean isYear = year != null && year.length() > 0;
	
			// For example, title "Song" with album "Live" and artist "Band" and no year gives
			// "Song (Live, Band)"; commas appear only between parts that are present.
			if (isAlbum || isArtist || isYear)
			{
				// Append detail components in parentheses.
				title += " (";
				
				if (isAlbum)
				{
					title += album;
					
					if (isArtist)
					{
						title += ", ";
						title += artist;
					}

					if (isYear)
					{
						title += ", ";
						title += year;
					}
				}
				else if (isArtist)
				{
					title += artist;
					
					if (isYear)
					{
						title += ", ";
						title += year;
					}
				}
				else if (isYear)
				{
					title += year;
				}
				
				title += ")";
			}

			if (item.isRemote())
			{
				// Append the stream address.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else
			{
				text = title;
			}
		}
		else
		{
			// Use URL in place of title.
			String uri = item.uri;
			
			if (uri != null && uri.length() > 0)
			{
				text = item.uri;
			}
		}
	}

    return getString(R.string.listening_to, text);
}

/**
 * Attempt to set ringtone, checking for the storage permission when necessary.
 */
private void setRingtoneWithPermission(int ringtoneId, int index)
{
    // The request is recorded first so the permission callbacks can resume it with the same track.
    pendingPermissionRequest = ringtoneId;
    pendingPermissionTrack = index;

    boolean writeExternalAccess = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    
    if (writeExternalAccess)
    {
        int type;

        // Operation codes 1, 2 and 3 map to the ringtone, notification and alarm types; other
        // codes do nothing, and the pending request is cleared after the attempt.
        switch (ringtoneId)
        {
        case 1:
            type = RingtoneManager.TYPE_RINGTONE;
            setRingtone(index, type);
            break;

        case 2:
            type = RingtoneManager.TYPE_NOTIFICATION;
            setRingtone(index, type);
            break;

        case 3:
            type = RingtoneManager.TYPE_ALARM;
            setRingtone(index, type);
            break;

        default:
            break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }
    else
    {
        boolean requestReasons = ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When Android says a rationale should be shown, a confirm dialog explains it first; OK
        // requests the permission with the operation as request code, and cancel, back or outside
        // taps drop the pending request.
        if (requestReasons)
        {
            // Show a message explaining why the permission is necessary.
            final String message = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton)
                {
                    // showConfirmDialog attaches this listener to both buttons, so the button is
                    // told apart by whichButton.
                    switch (whichButton)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio102631.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingPermissionRequest);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            };

            showConfirmDialog(message, positiveListener, cancelListener);
        }
        else
        {
            // The request code is the operation number, which onRequestPermissionsResult maps back
            // to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                ringtoneId);
        }
    }
}

@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
{
    // Request codes 1 to 3 are the ringtone operations; a grant turns them into a RingtoneManager
    // type, none of which is 0, so 0 means nothing to do.
    int operation = 0;

    switch (requestCode)
    {
    case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            operation = RingtoneManager.TYPE_RINGTONE;
        }

        break;

    case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            operation = RingtoneManager.TYPE_NOTIFICATION;
        }

        break;

    case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            operation = RingtoneManager.TYPE_ALARM;
        }

        break;

    default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    if (operation != 0)
    {
        // The track index comes from the pending fields set before the request.
        setRingtone(pendingPermissionTrack, operation);
    }

    // Pending state is cleared whether or not permission was granted.
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
}

/**
 * Ask the user to allow modifying system settings.
 */
private void requestWriteSettingsPermission(int operation, int index)
{
    pendingPermissionRequest = operation;
    pendingPermissionTrack = index;

    final String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
    {
        @Override
	    public final void onClick(DialogInterface dialog, int whichButton)
	    {
	    	switch (whichButton)
	    	{
	        case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
	        	break;

	        case DialogInterface.BUTTON_POSITIVE:
		        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        intent.setData(Uri.parse("package:com.EltaLio"));
		        startActivityForResult(intent, 50);
		        break;

	        default:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
	        	break;
	    	}
	    }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {

        @Override
	    public final void onCancel(DialogInterface dialog)
	    {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
	    }

    };

    showConfirmDialog(message, positiveListener, cancelListener);
}

private void setRingtone(int index, int type)
{
    if (isExternalStorageMounted())
    {
        if (playlist != null)
        {
        	AudioItem item = playlist.isValidIndex(index) ?
                playlist.getItem(index) : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

                    return;
                }

                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    return;
                }

                // The work is done by SetRingtoneService, which receives the item, the playlist
                // folder and the ringtone type.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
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
    else
    {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	// Checks the sub-menu entries that match the saved modes each time the menu opens; any shuffle
	// mode other than SEQUENTIAL checks the on entry.
	MenuItem item = menu.findItem(R.id.shuffle_mode);

	if (item != null)
	{
	    SubMenu subMenu = item.getSubMenu();

	    if (subMenu != null)
	    {
	        Playlist.ShuffleMode savedMode = getShuffleMode();
	        MenuItem itemToCheck = subMenu.findItem(savedMode == Playlist.ShuffleMode.SEQUENTIAL ?
	        	R.id.shuffle_mode_off : R.id.shuffle_mode_on);

	        if (itemToCheck != null)
				{
				itemToCheck.setChecked(true);
				}
			}
		}

	item = menu.findItem(R.id.repeat_mode);

	if (item != null)
	{
	    SubMenu subMenu = item.getSubMenu();

	    if (subMenu != null)
	    {
	        Playlist.RepeatMode savedMode = getRepeatMode();
    	    MenuItem itemToCheck = null;

    	    // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
    	    switch (savedMode)
    	    {
    	        case ALL_TRACKS:
    	            itemToCheck = subMenu.findItem(R.id.repeat_mode_all);
    	            break;

    	        case ONE_TRACK:
    	            itemToCheck = subMenu.findItem(R.id.repeat_mode_single);
    	            break;

    	        case OFF:
    	        default:
    	            itemToCheck = subMenu.findItem(R.id.repeat_mode_off);
    	            break;
    	    }

			if (itemToCheck != null)
				{
				itemToCheck.setChecked(true);
				}
			}
		}

	return super.onPrepareOptionsMenu(menu);
	}

private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
{
	if (playlist != null)
	{
		playlist.shuffleMode = shuffleMode;

		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
		{
			playlist.shuffle();
		}
	}
	
	Playlist playingList = audioService != null ? audioService.getPlaylist() : null;

	if (playingList != null)
	{
		playingList.shuffleMode = shuffleMode;

		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
		{
			// The service's list is reshuffled only when there is no local list or hasSameOrder
			// reports that the two lists differ in order.
			if (playlist == null || !playingList.hasSameOrder(playlist))
			{
				playingList.shuffle();
			}
		}
	}

	updateShuffleIndicator(shuffleMode);

    // Save shuffle mode to preferences.
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the new mode is stored before getShuffleMode reads
            // it again.
            editor.commit();
        }
    }

	if (toastMessage != null && toastMessage.length() > 0)
	{
		showToast(toastMessage);
	}
}

private void updateShuffleIndicator(Playlist.ShuffleMode mode)
{
	ImageButton itemView = (ImageButton)findViewById(R.id.indicator_shuffle);

	if (itemView != null)
	{
	    int color;
		
		switch (mode)
		{
		case SEQUENTIAL:
            itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = accentColor;
            break;

		case SHUFFLE:
		    color = primaryColor;
            break;

        default:
            itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            itemView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            return;
		}

		itemView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
}

private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
{
	if (audioService != null)
	{
		audioService.setRepeatMode(mode);
	}
	
	if (playlist != null)
	{
		playlist.repeatMode = mode;
	}

    updateRepeatIndicator(mode);

    // Save repeat mode to preferences.
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
    }

    if (toastMessage != null && toastMessage.length() > 0)
	{
        showToast(toastMessage);
	}
}

private void updateRepeatIndicator(Playlist.RepeatMode mode)
{
	ImageView itemView = (ImageView)findViewById(R.id.indicator_repeat);

	if (itemView != null)
	{
	    int color;

		switch (mode)
		{
        case OFF:
            itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = accentColor;
            break;

		case ONE_TRACK:
	        itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	        color = primaryColor;
			break;

        case ALL_TRACKS:
            itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            itemView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = primaryColor;
		    break;

        default:
            itemView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            itemView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            return;
		}

		itemView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

}

/**
 * Views found lazily; onStop nulls trackTitleView and seekBar so they are looked up again after a
 * restart.
 */
private ImageButton playButton;
private ImageButton pauseButton;
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private boolean currentTimeBlinking = false;

private TextView trackTitleView;
/**
 * List on screen; it can be replaced by the service's instance or by the manager's shared list, so
 * other references to the old object go stale.
 */
private Playlist playlist;
 
private void updatePlayPauseButtons(boolean delayUpdate)
{
    boolean playing = false;

    if (delayUpdate && isPlayingThisPlaylist())
    {
        playing = true;
    }

    if (playButton == null)
    {
        playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null)
    {
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null)
    {
        pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
}

/**
 * Restore current progress of the playing track in the player controls.
 * <p>
 * If the current track position has not loaded yet, then "0:00" is shown instead.
 */
private void updateNowPlayingUi()
{
    // Looked up on every call because onStop nulls the cached seek bar.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
    {
        boolean active = audioService != null && isPlayingThisPlaylist();

        if (active)
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // title is null when the title view has not been found or statusText is null; in
                // that case, or when the title reads no_track, the service's now-playing text is
                // shown.
                CharSequence title = trackTitleView != null ? (CharSequence)statusText : null;

                if (title == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
    
    			int position = audioService.getPosition();
    
    			if (position != -1)
    			{
    				seekBar.setProgress(position);
    	        	setCurrentTime(TimeFormatter.format(position));
    			}
    			else
    			{
    	            seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    
    			// A duration of -1 shows "0:00" as the total time.
    			position = audioService.getDuration();
    			setTotalTime(position != -1 ? TimeFormatter.format(position) : "0:00");
            
                if (audioService.isPlaying())
                {
                    // Starts the once-per-second progressUpdater chain while playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
        	}
        	else
        	{
                seekBar.setProgress(0);
        	}

            // The listener is replaced on each call; a user drag updates the label and seeks only
            // when the service is on this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                    	if (isPlayingThisPlaylist())
                    	{
                    		audioService.seekTo(progress);
                    	}

                        setCurrentTime(TimeFormatter.format(progress));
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

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // This track is not loaded by current service instance.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

private void startBlinking()
{
    if (blinker != null)
    {
        blinker.start();
    }
}

private void stopBlinking()
{
    // Requires the label to be known so it can be made visible again after blinking stops.
    if (blinker != null && currentTimeView != null)
    {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
}

private boolean isDifferentFromLastBad(String url)
{
    // A null url counts as not different, so no fetch starts for it.
    return url != null && !(url.equals(lastBadHtml));
}

private boolean fileExistsInCache(String fileName)
{
    // False unless the cache service is bound and a non-empty file name is given; the path comes
    // from the cache service.
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getFilePath(fileName)).exists();
}

private SharedPreferences getPrefs()
{
    // Mode preferences live in this named file, separate from the activity-private preferences
    // used for the list position.
    return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
}

private void restoreListPosition()
{
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null)
    {
        // Defaults to row 0 when no position was stored.
        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null)
        {
			layoutManager.scrollToPosition(listIndex);
        }
    }
}

/**
 * Stores current index of first visible item when this Activity is paused.
 */
private void saveListPosition()
{
    if (layoutManager != null)
    {
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // NO_POSITION means no row is fully visible; 0 is stored so restoring never scrolls to
        // NO_POSITION.
        if (listIndex == RecyclerView.NO_POSITION)
        {
            // Save at first position when no items are shown.
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", listIndex);

                // Player state and current index are stored alongside the scroll row.
                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }
}

private Playlist.ShuffleMode getShuffleMode()
{
    Playlist.ShuffleMode mode = loadSavedShuffleMode();

    if (mode == null)
    {
        if (playlist != null)
        {
            mode = playlist.shuffleMode;
        }
        else if (audioService != null)
        {
            mode = audioService.getShuffleMode();
        }
        else
        {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    return mode;
}

private Playlist.RepeatMode getRepeatMode()
{
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null)
    {
        if (playlist != null)
        {
            mode = playlist.repeatMode;
        }
        else if (audioService != null)
        {
            mode = audioService.getRepeatMode();
        }
        else
        {
            mode = Playlist.RepeatMode.OFF;
        }
    }

    return mode;
}

private Playlist.ShuffleMode loadSavedShuffleMode()
{
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
        String modeName = prefs.getString(
            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

        // valueOf throws if the stored name is not a ShuffleMode constant.
        mode = Playlist.ShuffleMode.valueOf(modeName);
    }

    return mode;
}

private Playlist.RepeatMode loadSavedRepeatMode()
{
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
        String modeName = prefs.getString(
            "REPEAT_MODE", Playlist.RepeatMode.OFF.name());

        // valueOf throws if the stored name is not a RepeatMode constant.
        mode = Playlist.RepeatMode.valueOf(modeName);
    }
    
    return mode;
}

/**
 * Tells PlaylistManager to load the saved playlist if it is not older than the given age.
 */
private void loadPlaylist(long maxAgeMillis)
{
    // The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when there is no file newer
    // than the max age.
    Intent intent = new Intent("com.EltaLio.Audio102631.PlaylistManager.action.LOAD", null, this,
    		Audio102631_PlaylistManager.class);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102631_playlist.json");
    intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
}

/**
 * Tells PlaylistManager to expand the playlist from the track resources and save it afterwards.
 */
private void expandPlaylist()
{
    Intent intent = new Intent("com.EltaLio.Audio102631.PlaylistManager.action.EXPAND", null,
    		getApplicationContext(), Audio102631_PlaylistManager.class);

    // An empty list with this activity's name, source, modes and owner is made the shared playlist
    // before the EXPAND request is sent, and the resource ids tell the manager where the tracks
    // come from.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio102631/playlist_74";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio102631_PlaylistManager.setSharedPlaylist(builder.build());

    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102631_track_files);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102631_track_titles);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio102631_track_descriptions);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio102631_track_types);

    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102631_playlist.json");
    
    // Save file after expanding.
    intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Progress is shown now and hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
    // arrives.
    showRefreshAction();
}

private void refreshAdapter()
{
    if (recyclerView == null)
    {
        return;
    }

    // The first call creates the adapter; later calls only swap in the current playlist, which
    // keeps the adapter and its listeners.
    if (recyclerView.getAdapter() == null)
    {
        PlaylistAdapter adapter = new PlaylistAdapter(this,
            this, this, playlist, R.layout.audio_list_row_audio102631);

        recyclerView.setAdapter(adapter);
    }
    else
    {
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	if (adapter != null)
    	{
            adapter.setPlaylist(playlist);
    	}
    }

    // Scrolls back to the stored row after each new list.
    restoreListPosition();

    if (playlist != null && audioService != null)
    {
        // Same autoplay rule as onServiceConnected: start only when the service is stopped or
        // paused on another list; nothing pending returns early and leaves autoPlayPending
        // untouched.
        if (autoPlayTrackIndex >= 0)
        {
            boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
            
            // Autoplay starts only when the service is stopped, or paused on a different list; the
            // request is cleared either way.
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
            {
    	    	playTrack(autoPlayTrackIndex);
            }
            
    	    autoPlayTrackIndex = -1;
        }
        else if (autoPlayPending)
        {
            boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
            
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
            {
    	    	playTrack(0);
            }
        }
        else
        {
            return;
        }

        // Reached after either autoplay branch, so both clear the pending flag.
        autoPlayPending = false;
    }
}

private void playTrack(int index)
{
	// The index is set even without a service, so the row highlight moves anyway.
	if (playlist != null)
	{
		playlist.setCurrentIndex(index);
	}

    // The track comes from the adapter, which must exist; with no adapter or no service nothing is
    // started.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;

    if (item != null && audioService != null)
    {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", index);
        startService(intent);

    	// Clear pointer to TextView to force UI update for new track to load.
    	trackTitleView = null;

        // When not yet bound, the same play intent is used to bind, and onServiceConnected
        // refreshes the controls later, so this call returns early.
        if (!serviceBound)
        {
            bindingInProgress = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }

		updateNowPlayingUi();
    }
}

/**
 * Returns whether external storage is in a read/write mounted state.
 */
private static boolean isExternalStorageMounted()
{
    boolean mounted = Environment.MEDIA_MOUNTED
        .equals(Environment.getExternalStorageState());

    return mounted;
}

/**
 * Returns whether this Android device is capable of making phone calls.
 */
private boolean hasPhoneService()
{
	TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as phone-capable; otherwise any phone type other than
    // NONE counts.
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private boolean canWriteSettings()
{
    boolean allow = true;

    // Before API 23 there is no runtime check, so writing settings counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
    	allow = Settings.System.canWrite(this);
    }

    return allow;
}

private String getRingtoneTypeName(int type)
{
    int typeNameId = 0;

    switch (type)
    {
    case RingtoneManager.TYPE_ALARM:
        typeNameId = R.string.alarm_sound;
        break;

    case RingtoneManager.TYPE_NOTIFICATION:
        typeNameId = R.string.notification_sound;
        break;

    case RingtoneManager.TYPE_RINGTONE:
        typeNameId = R.string.ringtone;
        break;

    default:
        // Only the three RingtoneManager types have names; callers pass only those.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(typeNameId);
}

private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
DialogInterface.OnCancelListener cancelListener)
{
    // One listener serves both buttons and tells them apart by whichButton; the cancel listener
    // covers back and outside taps.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener)
        .create().show();
}

/**
 * Show a short Toast message, reusing the same Toast instance.
 */
private void showToast(String message)
{
    // Empty or null messages are ignored.
    if (message != null && message.length() > 0)
    {
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
    
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }
}

private void showRefreshAction()
{
    boolean startWhenReady;

    // Without the menu item yet, the request is remembered in progressRunning and
    // onCreateOptionsMenu starts it.
    if (refreshMenuItem != null)
    {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        startWhenReady = false;
    }
    else
    {
        // Menu item isn't available yet, start progress once it is.
        startWhenReady = true;
    }

    progressRunning = startWhenReady;
}

private void hideRefreshAction()
{
    if (refreshMenuItem != null)
    {
	    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressRunning = false;
}

private void showTrackInfo(AudioItem item, TrackMetadata metadata)
{
    final AudioItem finalItem = item;
    final TrackMetadata finalMetadata = metadata;

    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null)
    {
	    handler.post(new Runnable()
	    {
	
			@Override
			public final void run()
			{
	            // The progress dialog is removed before dialog 2 is shown.
	            removeDialog(3);

	            // Empty metadata is detected by comparing with TrackMetadata.empty() by reference.
	            if (finalMetadata != null && finalMetadata != TrackMetadata.empty())
	            {
	                String shoutcastDescription, separator = System.getProperty("line.separator");

	                // With a song title the dialog title gets two line separators between them, so
	                // "Station" and "Song" show as Station, a blank line, then Song.
	                if (finalMetadata.getSongTitle().length() > 0)
	                {
	                    // Show stream description after the track title.
	                    trackInfoTitle = finalItem.title + separator + separator +
	                        finalMetadata.getSongTitle();
	                }
	                else
	                {
	                    trackInfoTitle = finalItem.title;
	                }
	
	                // Gather stream metadata for detail dialog.
	                shoutcastDescription = getString(finalMetadata.status != 0 ? R.string.metadata_status_online :
	                	R.string.metadata_status_offline) + separator;
	                shoutcastDescription += getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, 
	                		finalMetadata.uniqueListeners) + separator;
	                shoutcastDescription += getString(R.string.metadata_peak_listeners,
	                	finalMetadata.peakListeners) + separator;
	                shoutcastDescription += getString(R.string.metadata_max_listeners,
	                	finalMetadata.maxListeners) + separator;
	                shoutcastDescription += getString(R.string.metadata_bitrate, finalMetadata.bitrate);
	                trackInfoShoutcast = shoutcastDescription;
	            }
	            else
	            {
	                trackInfoTitle = finalItem.title;
	                trackInfoShoutcast = "";
	            }
	
		        // Artist, album and year are cleared so onPrepareDialog hides those sections.
		        trackInfoArtist = "";
		        trackInfoAlbum = "";
		        trackInfoYear = "";
		        trackInfoDescription = finalItem.description;
	            trackInfoScrollY = 0;
	
	            showingTrackInfo = true;
	            showDialog(2);

	            isDifferentFromLastBad(finalItem.uri);
			}
	    });
    }
}

@Override
protected boolean isToolbarEnabled()
{
	return true;
}

@Override
public void onBackPressed()
{
	super.onBackPressed();
}

@Override
protected Dialog onCreateDialog(int id)
{
    Dialog dialog = null;

	switch (id)
	{
	case 2:
		LayoutInflater inflater = LayoutInflater.from(this);
		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		dialog = new android.support.v7.app.AlertDialog.Builder(this)
		    .setTitle(R.string.track_info_dialog_title)
		    .setView(trackInfoView)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton)
                {
                	// OK and cancel both clear showingTrackInfo so the dialog is not brought back
                	// after a restart.
                	showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
        	{
                @Override
            	public final void onCancel(DialogInterface dialog)
            	{
                	showingTrackInfo = false;
    			}
        	})
		    .create();
		break;
		
	case 3:
        {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog cancels the running task and removes the
                    // dialog so the next showDialog(3) creates it fresh.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            };

            progressDialog.setOnCancelListener(cancelListener);
        }

        break;

    default:
    	dialog = super.onCreateDialog(id);
    	break;
    }

	return dialog;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
	super.onPrepareDialog(id, dialog);

	if (id == 2)
    {
        // For each section the heading, separator line and text are shown only when the value is
        // non-empty, and hidden otherwise.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
    
            if (textView != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                	textView.setText(trackInfoTitle);
                }
                else
                {
                	textView.setText(getString(R.string.track_has_no_title));
                }
            }
    
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View separatorView = trackInfoView.findViewById(R.id.artist_line);
            TextView detailView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (headerView != null)
	            {
                    headerView.setVisibility(View.VISIBLE);
	            }
                
                if (separatorView != null)
                {
                    separatorView.setVisibility(View.VISIBLE);
	            }
                
	            if (detailView != null)
	            {
                    detailView.setText(trackInfoArtist);
                    detailView.setVisibility(View.VISIBLE);
	            }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
            
                if (separatorView != null)
                {
                    separatorView.setVisibility(View.GONE);
                }
            
                if (detailView != null)
                {
                    detailView.setVisibility(View.GONE);
                }
            }
    
            headerView = trackInfoView.findViewById(R.id.album_heading);
            separatorView = trackInfoView.findViewById(R.id.album_line);
            detailView = (TextView)trackInfoView.findViewById(R.id.album_text);
    
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headerView != null)
	            {
                    headerView.setVisibility(View.VISIBLE);
	            }
                
                if (separatorView != null)
                {
                    separatorView.setVisibility(View.VISIBLE);
	            }
                
	            if (detailView != null)
	            {
                    detailView.setText(trackInfoAlbum);
                    detailView.setVisibility(View.VISIBLE);
	            }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
            
                if (separatorView != null)
                {
                    separatorView.setVisibility(View.GONE);
                }
            
                if (detailView != null)
                {
                    detailView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            separatorView = trackInfoView.findViewById(R.id.year_line);
            detailView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (separatorView != null)
                {
                    separatorView.setVisibility(View.VISIBLE);
                }

                if (detailView != null)
                {
                    detailView.setText(trackInfoYear);
                    detailView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }

                if (separatorView != null)
                {
                    separatorView.setVisibility(View.GONE);
                }

                if (detailView != null)
                {
                    detailView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
            detailView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headerView != null)
	            {
                    headerView.setVisibility(View.VISIBLE);
	            }
                
                if (separatorView != null)
                {
                    separatorView.setVisibility(View.VISIBLE);
	            }
                
	            if (detailView != null)
	            {
                    detailView.setText(trackInfoShoutcast);
                    detailView.setVisibility(View.VISIBLE);
	            }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
            
                if (separatorView != null)
                {
                    separatorView.setVisibility(View.GONE);
                }
            
                if (detailView != null)
                {
                    detailView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            separatorView = trackInfoView.findViewById(R.id.description_line);
            detailView = (TextView)trackInfoView.findViewById(R.id.description_text);
    
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headerView != null)
	            {
                    headerView.setVisibility(View.VISIBLE);
	            }
                
                if (separatorView != null)
                {
                    separatorView.setVisibility(View.VISIBLE);
	            }
                
	            if (detailView != null)
	            {
                    detailView.setText(trackInfoDescription);
                    detailView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position of the description.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // Posting defers the scroll until after layout, since scrolling before the
                        // text is measured would not reach the saved offset.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
	            }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
            
                if (separatorView != null)
                {
                    separatorView.setVisibility(View.GONE);
                }
            
                if (detailView != null)
                {
                    detailView.setVisibility(View.GONE);
                }
            }
        }
    }
    else if (id == 3)
    {
        final AudioItem audioItem = trackInfoItem;

	    if (audioItem != null)
	    {
	    	// Live streams are queried with Downloader unless the url was already recorded as not
	    	// a stream, in which case empty info is shown at once.
	    	if (audioItem.type.isLiveStream())
	    	{
	    		// Load Internet Radio metadata unless the URL was already found not to be a stream.
		    	if (isDifferentFromLastBad(audioItem.uri))
	    		{
			    	trackInfoItem = audioItem;

	                TrackInfoListener streamCallback = new TrackInfoListener()
	                {
	                    @Override
	                    public void onTrackInfo(TrackInfo metadata)
	                    {
	                        showTrackInfo(audioItem, metadata);
	                    }
	                };

                    Downloader downloader = new Downloader(streamCallback);
                    trackInfoTask = downloader;
                    downloader.execute(new String[] { audioItem.uri });
                    return;
		    	}

                showTrackInfo(audioItem, TrackMetadata.empty());
                return;
	    	}

		    trackInfoItem = audioItem;

            TrackInfoListener taskCallback = new TrackInfoListener()
            {
                @Override
                public void onTrackInfo(TrackInfo metadata)
                {
                    showTrackInfo(audioItem, metadata);
                }
            };

            // Asset tracks are read from the asset file descriptor; other items go to
            // StreamInfoTask with their uri.
            if (audioItem.isAsset())
	        {
            	// Extract track metadata from asset.
	    		AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
				trackInfoTask = assetTask;
					
				try
				{
					String uri = audioItem.uri;
					String folder = (playlist != null) ? playlist.folder : null;
					// With folder "music" and uri "a.mp3" the path is "music/a.mp3"; a null or
					// empty folder leaves just "a.mp3".
					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					return;
				}
				catch (IOException x)
				{
					x.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;

					if (handler != null)
    	            {
	                    handler.post(new Runnable()
	                    {
	                        @Override
	                        public void run()
	                        {
	                            showTrackInfo(audioItem, TrackMetadata.empty());
	                        }
	                    });
    	            }

					return;
				}
            }

            // Extract track metadata from remote file.
		    StreamInfoTask remoteTask = new StreamInfoTask(taskCallback);
		    trackInfoTask = remoteTask;
		    remoteTask.execute(new String[] { audioItem.uri });
		    return;
	    }

    	// With no item to fetch, the progress dialog is removed through the handler.
    	if (handler != null)
    	{
	    	handler.post(new Runnable()
	    	{
				@Override
				public void run()
				{
			        removeDialog(3);
				}
	    	});
    	}
    }
}

@Override
public void onResume()
{
    super.onResume();
}

@Override
public void onSaveInstanceState(Bundle outState)
{
    // Keys written here must match the ones onCreate reads.
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null)
    {
        outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while dialog 2 is showing; otherwise the previous value
    // is saved.
    if (showingTrackInfo && trackInfoView != null)
    {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);

        if (scrollView != null)
        {
            // Save current scroll position of the description so it can be restored.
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
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
public void onStart()
{
	super.onStart();

	playerType = PodcastPreferences.getPlayerType(this);

	if (!serviceBound && !bindingInProgress)
    {
        bindingInProgress = true;

        Intent intent = new Intent("com.EltaLio.audio.action.START", null,
            this, AudioService.class);
        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    
	// Each receiver is registered only when null, so a repeated onStart does not register it
	// twice.
	if (audioServiceReceiver == null)
	{
        IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
        filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
        filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
        filter.addAction("com.EltaLio.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new AudioServiceReceiver();

        if (audioServiceReceiver != null)
        {
        	broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
	}
	
    if (setRingtoneReceiver == null)
    {
        IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);

        setRingtoneReceiver = new SetRingtoneReceiver();
        
        if (setRingtoneReceiver != null)
        {
	    	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
    }

	if (playlistManagerReceiver == null)
	{
        IntentFilter filter = new IntentFilter(
            "com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.EltaLio.Audio102631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.EltaLio.Audio102631.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistManagerReceiver = new PlaylistManagerReceiver();

	    if (playlistManagerReceiver != null)
	    {
	       	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }
	}

    // Update play and pause control panel buttons and seek bar.
    updateNowPlayingUi();
}

@Override
public void onStop()
{
	super.onStop();
	
	if (playlistExpandable &&
		!Audio102631_PlaylistManager.isSavingOrExpanding(this))
	{
	    savePlaylist();
	}
	
	if (cacheTask != null)
	{
		cacheTask.cancel(true);
		cacheTask = null;
	}

	// Unbinding resets both flags so the next onStart binds again.
	if (serviceBound)
	{
        unbindService(audioConnection);
        serviceBound = false;
        bindingInProgress = false;
    }

    if (audioServiceReceiver != null)
    {
	    broadcastManager.unregisterReceiver(audioServiceReceiver);
	    audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null)
    {
    	broadcastManager.unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
    	broadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }
    
    // Cached views are dropped so the next lookups find fresh ones.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
}

@Override
protected void onRestart()
{
	super.onRestart();

	// After a restart, an expanded status triggers a new expansion; a saved status reloads the
	// file with a max age of 86400000 milliseconds.
	if (playlistExpandable)
	{
		AdLoader.refresh();

		PlaylistStatus status = Audio102631_PlaylistManager.readStatus(this);
		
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

private void savePlaylist()
{
    Intent intent = new Intent("com.EltaLio.Audio102631.PlaylistManager.action.SAVE", null, this,
    		Audio102631_PlaylistManager.class);
    intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102631_playlist.json");
	Audio102631_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
}

@Override
protected void setContentView()
{
    setContentView(R.layout.audio_main);
}

@Override
protected String getActivityTypeForAnalytics()
{
	return "Audio";
}

@Override
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Audio102631_activity_title);
}

@Override
protected boolean isParentReachable()
{
	// Reachability is decided by the shared checker with the "material" key.
	return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isDetailActivity()
{
    return false;
}

}
