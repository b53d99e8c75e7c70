/*
 * Runs a screen that lists a playlist of audio tracks and drives a control bar (play, pause, stop,
 * previous, next, shuffle, repeat, seek bar and time labels) against a bound AudioService, with
 * AudioCacheService keeping offline copies. The playlist is built directly from resource arrays,
 * or, when those arrays are expandable, loaded, expanded and saved as a JSON file by
 * Audio102611_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * player and registers the receivers, and onStop saves, unbinds and unregisters them, so every
 * handler must cope with audioService or the playlist being null. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the local and the service playlist. Context menu
 * actions lead into a two-step permission chain for setting sounds, a share intent, offline
 * download requests, and a progress dialog that fetches track info before the info dialog is
 * shown.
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
import java.io.InputStream;

public class Audio102611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one reachability checker serves every instance; isParentReachable asks it with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	
	private static boolean firstLaunch = true;
	
	/**
	 * -1 means not resolved yet; onCreate resolves it once through ThemeResolver, and the share
	 * fallback text uses it to look up the app name.
	 */
	int themeId = -1;
	
	// Saved in Bundle
	
	private String statusText;
	/**
	 * True when the track arrays must go through the playlist manager service; it decides whether
	 * onStop saves the playlist, whether onRestart reloads it, and whether onCreate loads
	 * asynchronously or builds the list in place.
	 */
	private boolean playlistExpandable;
	
	// Not saved in Bundle
	
	private int toolbarColor;
	/**
	 * When set, a later service connection or refreshPlaylistView starts track 0 if the player is
	 * idle; onCreate clears it and each consumer resets it after acting.
	 */
	private boolean pendingRefresh;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * The three receivers are non-null only between onStart and onStop; the null checks in onStart
	 * keep a second onStart from registering them twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null when the options menu has not been created yet or the refresh item was removed;
	 * showRefreshProgress then records the request in progressRunning instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Deferred request to show refresh progress, set when progress was wanted before
	 * refreshMenuItem existed; onCreateOptionsMenu honours it, and it is saved so the request
	 * survives rotation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefresh;
	private Playlist playlist;
	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy; almost every caller
	 * checks it for null first because clicks and broadcasts can arrive before the service
	 * connects.
	 */
	private AudioService audioService; // see onStart
	private CacheRequest cacheHelper;
	/**
	 * Set once cacheConnection connects; while it is null the cache actions fall back to starting
	 * AudioCacheService with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound and serviceBinding together stop onStart from binding again while a bind is
	 * already pending or connected; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These flags gate both which context menu entries are offered and whether a selected entry
	 * acts, so a stale menu cannot trigger a disabled action.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Remember which sound action and track a permission flow was started for, since the answer
	 * arrives in a later callback; -1 in either means nothing is pending. The type is a menu group
	 * id (1, 2 or 3) and doubles as the permission request code.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Flipped on every blinker tick to alternate the current time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built while the activity is constructed, so posted runnables run on the thread that created
	 * the activity; track info callbacks use it to touch dialogs and toasts.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 after the first place that consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Reused by showToast so repeated mode toggles replace the text of one toast instead of
	 * queueing several.
	 */
	private Toast toast = null;
	/**
	 * Tints for active and inactive controls; applyThemeColors replaces both from the theme during
	 * onCreate and again when the toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	/**
	 * Display rotation captured in onCreate; stays -1 when no default display is returned.
	 */
	int rotation = -1;
	
	/**
	 * Item whose info is being fetched; non-null from the context menu choice until showTrackInfo
	 * or a failure clears it, and saved as the "GettingTrackInfo" parcelable so a recreated
	 * activity restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Text for the info dialog, written by fillTrackInfo, read by onPrepareDialog and saved in the
	 * bundle so a reopened dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is open; the OK button and cancel clear it, and onPrepareDialog
	 * only fills the view when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds the URI of a live stream whose status lookup returned nothing, so
	 * isDifferentFromLastHtml can skip that stream next time; volatile because the lookup callback
	 * writes it.
	 */
	volatile String lastHtmlResponse;
	
	/**
	 * Scroll offset of the description area, read from the view on save and applied by a posted
	 * scroll when the dialog is prepared again.
	 */
	int trackInfoScrollY;
	/**
	 * View inflated for the info dialog in onCreateDialog and reused each time onPrepareDialog
	 * fills it.
	 */
	private View trackInfoView;
	
	/**
	 * Context menu group ids; each item's own id carries the track index, so onContextItemSelected
	 * can recover both. The first three also serve as permission request codes.
	 */
	private final int RingtoneMenuId = 1;
	private final int NotificationMenuId = 2;
	private final int AlarmMenuId = 3;
	private final int ShareMenuId = 4;
	private final int TrackInfoMenuId = 6;
	private final int PlayTrackOfflineMenuId = 11;
	private final int CacheTrackMenuId = 12;
	private final int CancelCacheMenuId = 13;
	private final int PlayTrackMenuId = 14;
	private final int PlayTrackNowMenuId = 15;
	private final int PauseTrackMenuId = 16;
	private final int StopTrackMenuId = 17;
	private final int StartTrackMenuId = 18;
	private final int RemoveTrackOfflineMenuId = 19;
	/**
	 * Dialog ids live in a separate namespace from the menu group ids, so sharing the value 2 with
	 * NotificationMenuId does not clash.
	 */
	private final int TrackInfoDialogId = 2;
	private final int GetTrackInfoDialogId = 3;

	/**
	 * Reconciles this activity's playlist with the service's when the bind completes, then applies
	 * any pending autoplay or refresh request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service instance comes from the binder's reference; the later null checks on
			// audioService cover a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			// Controls are refreshed first so the seek bar and buttons reflect the service before
			// any playback request below changes its state.
			updatePlayerControls();

			// A service already paused on this playlist resumes the blinking time label that marks
			// the paused state.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty or missing service playlist is replaced with ours, with autoplay off,
				// so binding alone does not start playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Autoplay only starts when the player is stopped or paused on another playlist,
				// so ongoing playback is not interrupted. Example: paused on this playlist leaves
				// it paused; stopped starts autoPlayTrack. Either way the request is consumed.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			// The indicators are redrawn after connecting because the resolve methods fall back to
			// the service's modes when no preferences are available.
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Keeps a direct handle on the cache service while bound; on connect the shared cache file is
	 * selected before the activity-specific cache file is merged into it and deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio102611_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Dropping the connection also drops cacheHelper.
			cacheHelper = null;
		}
	};
	
	/**
	 * Each tick toggles the current time label; it runs while playback of this playlist is paused,
	 * and stopBlinking halts it and makes the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = blinkVisible ? false : true;
			}
		}
	});
	
	/**
	 * Updates the seek bar and current time once, then reschedules itself 1000 ms later only while
	 * the service is playing, so pausing or stopping ends the loop without explicit cancellation.
	 * A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null)
			{
				return;
			}
			
			int position = audioService.getPosition();
			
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
	};

	/**
	 * A negative index, such as a click on a row whose adapter position is gone, is ignored before
	 * it can reach playTrack.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry uses its action as group id and the track index as item id; onContextItemSelected
	 * decodes both. Invalid indexes yield no menu, a null item gets a generic title and no track
	 * info entry, and the ringtone entry additionally needs a device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TrackInfoMenuId, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(RingtoneMenuId, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed)
			{
				menu.add(NotificationMenuId, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed)
			{
				menu.add(AlarmMenuId, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed)
			{
				menu.add(ShareMenuId, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio102611_activity_title);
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
	 * Request code 50 comes from requestWriteSettingsPermission. If settings may now be written,
	 * the remembered action continues to the storage permission step; otherwise the pending action
	 * is forgotten.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
				{
					handleStoragePermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Routes the control bar buttons by view id. Play, pause and stop only act once the service is
	 * bound; previous and next fall back to moving the local cursor when the service is playing
	 * another playlist or none.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			if (audioService == null)
			{ 
				return;
			}
			
			// Play always hands this playlist to the service and starts the service with its play
			// action; the index is the playlist's current one, or 0 without a playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			startService(intent);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (viewId == R.id.pause)
		{
			if (audioService == null)
			{
				return;
			}
			
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (viewId == R.id.stop)
		{
			if (audioService == null)
			{
				return;
			}
			
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (viewId == R.id.prev)
		{
			// With this playlist playing, the service changes track; otherwise only the local
			// cursor moves and the list is redrawn, so the next Play starts from the new position.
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
		else if (viewId == R.id.next)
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
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes; setShuffleMode persists the choice and shows
			// the toast.
			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the
			// new mode each time.
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			
			switch (repeatMode)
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
	
	/**
	 * Decodes the group id as the action and the item id as the track index; an id of -1 means the
	 * item did not come from onCreateItemContextMenu and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int trackIndex = menuItem.getItemId();

		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		
		int menuGroupId = menuItem.getGroupId();
		
		switch (menuGroupId)
		{
			// Setting a sound needs two permissions in order: WRITE_SETTINGS first, then storage
			// in handleStoragePermission; without the first, the user is sent to the system
			// settings screen and onActivityResult resumes the flow.
			case RingtoneMenuId:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(RingtoneMenuId, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(RingtoneMenuId, trackIndex);
					}
				}
				break;
				
			case NotificationMenuId:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{	
						handleStoragePermission(NotificationMenuId, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(NotificationMenuId, trackIndex);
					}
				}
				break;
				
			case AlarmMenuId:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{	
						handleStoragePermission(AlarmMenuId, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(AlarmMenuId, trackIndex);
					}
				}
				break;
				
			// Shares plain text describing the track; when the description is empty the text falls
			// back to "listening to" with the app name. A missing playlist or item only shows a
			// toast.
			case ShareMenuId:
				if (shareAllowed)
				{
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						
						if (item != null)
						{
							String description = describeTrack(item);
							
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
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
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
				
			case TrackInfoMenuId:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						pendingTrackInfoItem = item;
						showDialog(GetTrackInfoDialogId);
					}
				}
				
				break;
				
			// Offline play asks the cache service to download the file and fire a PendingIntent
			// that starts playback of this track afterwards. Each PendingIntent gets a fresh
			// request code from IdGenerator so it is not confused with an earlier one for an equal
			// intent. Live streams and non-downloadable items are skipped.
			case PlayTrackOfflineMenuId:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						int requestId = IdGenerator.next();
						Playlist itemPlaylist = playlist;
						String title = item.title;
						
						Intent autoplayIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
						autoplayIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
						
						if (itemPlaylist != null)
						{
							autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", itemPlaylist.id);
						}
						
						// The autoplay intent carries the playlist manager prefix and a nested
						// PendingIntent that reloads this playlist's JSON file, so playback can
						// restore the playlist even if this activity is gone.
						autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102611_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty())
						{
							autoplayIntent.putExtra("com.EltaLio.extra.TITLE", title);
						}
						
						Intent playlistLoadIntent = Audio102611_PlaylistManager.createLoadIntent(this, "Audio102611_playlist.json");
						autoplayIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						
						PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestId, autoplayIntent, 0);
						
						if (autoplayPendingIntent != null)
						{
							// When the cache service is bound it is called directly; otherwise the
							// same request is sent as a DOWNLOAD intent, which also starts the
							// service.
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true, autoplayPendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
								intent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
								intent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
								startService(intent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			// Same download path as offline play but with autoplay off, so the file is only
			// cached.
			case CacheTrackMenuId:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
							intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			// Cancelling needs the bound cache service; without it the request is dropped.
			case CancelCacheMenuId:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
				
			case PlayTrackMenuId:
			case PlayTrackNowMenuId:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			// Pause and stop only act when the selected row is the current track of the playlist
			// the service is playing; any other row is ignored.
			case PauseTrackMenuId:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				break;
			
			case StopTrackMenuId:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				break;
			
			// Rewinds the selected track to 0. If it is the service's current track the player
			// seeks and the cached position is reset; otherwise only the cached position is reset,
			// which needs the bound cache service. The list is redrawn only when one of these
			// happened.
			case StartTrackMenuId:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{	
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);	
						}
						
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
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
				
			// Deletes the cached copy, directly through the bound service or through a DELETE
			// intent when it is not bound.
			case RemoveTrackOfflineMenuId:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.EltaLio.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		
		// Every recognised group reports the item as handled, even when a null check made it do
		// nothing.
		return true;
	}
	
	/**
	 * Builds the screen in order: control bar stub, button listeners, recycler view, theme, saved
	 * state, launch extras, then the playlist, either loaded through the manager service or built
	 * from resources in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
					
		setToolbarTitle(R.string.Audio102611_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			// NO_ID keeps the id declared in the inflated layout, which onToolbarSwatchReady later
			// looks up to colour the control bar.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolved only once, since themeId is an instance field that starts at -1.
		if (themeId == -1)
		{
			themeId = ThemeResolver.resolve(this);
		}
		
		boolean gettingTrackInfo = false;
		boolean showingTrackInfo = false;
		
		// Restores the track info state first so onPrepareDialog sees it when the managed dialogs
		// are shown again; a non-null pending item means a fetch was interrupted by recreation.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo; // for onPrepareDialog
			
			lastHtmlResponse = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingRefresh = false;
		
		// Skipped while the manager is already loading, because its broadcast will deliver the
		// playlist. Expandable playlists are loaded from the JSON file with a maximum age of
		// 86400000 ms (one day), or 0 when a track info dialog was open or being fetched.
		if (!Audio102611_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102611_track_types, R.array.Audio102611_track_files);
			
			if (playlistExpandable)
			{
				needRefresh = true;
				
				startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the saved modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio102611/playlist_42";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio102611_track_files, R.array.Audio102611_track_titles, R.array.Audio102611_track_descriptions, R.array.Audio102611_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = resolveShuffleMode();
				resourceBuilder.repeatMode = resolveRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				
				refreshPlaylistView();
			}
		}
		else
		{
			// During a load already in progress, the flags are recomputed only on a fresh start,
			// since a restored bundle already carries them.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio102611_track_types, R.array.Audio102611_track_files);
			}
			
			// A running expansion shows the refresh progress, deferred through progressRunning if
			// the menu does not exist yet.
			if (Audio102611_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to take the colour from the toolbar theme until the toolbar
		// swatch arrives.
		applyThemeColors(-1);
	}
	
	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it on every showing; cancelling the progress dialog cancels the
	 * fetch and removes the dialog so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TrackInfoDialogId:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
			
			case GetTrackInfoDialogId:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GetTrackInfoDialogId);
						}
					}
				});
				
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Inflates the options menu, pins the share action when sharing is allowed, and keeps the
	 * refresh item only for expandable playlists, applying any progress request deferred before
	 * the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInMenu)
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
		
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressRunning)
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

	/**
	 * Cancels any running info fetch and drops references before the superclass tears the activity
	 * down; the blinker is stopped so it stops posting.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}
	
	/**
	 * Handles the options menu; items not matched here, or left unhandled, go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			// Refresh remembers the scroll position before asking the manager to rebuild the
			// playlist, so refreshPlaylistView can scroll back to it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			// The repeat entries only act when a playlist exists.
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
				String description = "";
				
				// Share prefers what the service is playing, ignoring the no_track placeholder and
				// appending the URI of remote items; without a track it describes the playlist's
				// current item; failing both it names the app.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, title);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null && audioItem.isRemote())
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						
						description += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeTrack(playlist.getCurrentItem());
				}
				
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			}
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Stop reports the item as handled even when the service is not bound.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
				
			default:
				break;
		}
		
		return handled ? true : super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the list position and player state on every pause so a later refreshPlaylistView can
	 * restore the scroll position.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		saveListPosition();
		retainedInstance = false;
	}
	
	/**
	 * Fills the info dialog from the trackInfo fields, or starts the info fetch for the progress
	 * dialog. Managed dialogs are prepared on every showDialog, so a restored dialog refetches or
	 * refills itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == TrackInfoDialogId)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					
				if (textView != null)
				{
					// An empty or null title falls back to the track_has_no_title string.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when its text is non-empty; fillTrackInfo blanks
				// artist, album and year, so only title, status and description can appear.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview); 
						
						if (scroll != null)
						{
							// The scroll is posted because scrolling before the new text is laid
							// out would have no effect; posting applies the saved offset after
							// layout.
							scroll.post(new Runnable()
							{ 
								@Override
								public void run()
								{ 
									scroll.scrollTo(0, trackInfoScrollY); 
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GetTrackInfoDialogId)
		{
			// Picks the fetch by item kind: live streams get a status lookup, assets are read from
			// a file descriptor, and all others are read from their URI. The task is kept in
			// trackInfoTask so cancelling the dialog can stop it.
			final AudioItem item = pendingTrackInfoItem;
			
			if (item != null)
			{
				final Audio102611 activity = this;
				
				if (item.type.isLiveStream())
				{
					// A live stream whose URI matches the last failed lookup skips the network and
					// shows empty metadata at once; a null URI also takes that path.
					if (isDifferentFromLastHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						
						TrackInfoListener callback = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo metadata)
							{
								if (metadata != null)
								{
									showTrackInfo(item, metadata);
								}
								else
								{
									// remember the failing status page so it isn't requested again
									lastHtmlResponse = item.uri;
									showTrackInfo(item, TrackMetadata.empty());
								}
							}
						};
						
						Downloader task = new Downloader(callback);
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					
					// Repeated failing stream: the dialog opens with the title and description
					// only.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				
				pendingTrackInfoItem = item;

				TrackInfoListener callback = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo metadata)
					{
						if (metadata != null)
						{
							showTrackInfo(item, metadata);
						}
						else
						{
							// For assets and files a null result is an error: the progress dialog
							// is removed and a toast is shown on the main thread.
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(GetTrackInfoDialogId);
										Toast.makeText(activity, R.string.track_info_failed, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					
					try
					{
						String path = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						
						// A playlist folder prefixes the asset path; for example folder "music"
						// and URI "a.mp3" open "music/a.mp3".
						if (folder != null && !"".equals(folder))
						{
							path = folder + "/" + path;
						}
						
						AssetFileDescriptor assetFd = getAssets().openFd(path);
						task.execute(assetFd);
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(GetTrackInfoDialogId);
									Toast.makeText(activity, R.string.asset_track_info_failed, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					
					return;
				}
				
				StreamInfoTask task = new StreamInfoTask(callback);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			
			// Without a pending item, for example after state was lost, the progress dialog is
			// removed and a failure toast shown.
			if (mainHandler != null)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(GetTrackInfoDialogId);
						Toast.makeText(Audio102611.this, R.string.track_info_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null)
			{
				MenuItem subItem = shuffleMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				
				int itemId = R.id.repeat_mode_off;
				
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
						
					default:
						break;
				}
				
				MenuItem subItem = repeatMenu.findItem(itemId);
				
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the menu group ids handleStoragePermission passed in, so each maps back to
	 * its RingtoneManager type. Empty results, which come from an interrupted request, count as a
	 * denial. The pending action is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RingtoneMenuId:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case NotificationMenuId:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case AlarmMenuId:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}
		
	/**
	 * Returning to an expandable playlist checks the manager's status: EXPANDED expands again,
	 * SAVED reloads the file with a one-day maximum age, any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Audio102611_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and refresh state for onCreate to restore. The description scroll
	 * offset is only read from the live view while the dialog is showing; otherwise the key is
	 * left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastHtmlResponse);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview); 
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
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
	
	/**
	 * Binds the player with BIND_AUTO_CREATE so the service is created if needed, then registers
	 * the local receivers for player, ringtone and playlist manager broadcasts. Each step is
	 * guarded so an onStart without a matching onStop does not repeat it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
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
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.EltaLio.Audio102611.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102611.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102611.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Controls are refreshed even before the bind completes, showing the not-playing state
		// until the connection callback redraws them.
		updatePlayerControls();
	}
	
	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * the cache sync, unbinds, and unregisters every receiver.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Audio102611_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound)
		{
			// just unbind it; we want to keep streaming if it's paused
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping the cached views makes setTrackTitle and updatePlayerControls look them up
		// again after restart.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	/**
	 * A swatch of -1 means none was found, so only the theme colours are reapplied; otherwise the
	 * control bar background takes the swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int colorPrimary)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
		
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(colorPrimary);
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
	
	/**
	 * Reconciles cache records with the files on disk and with the player's state, in the
	 * background. Its result says whether any record changed, and only then does onPostExecute
	 * redraw the list. The loop stops early when the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio102611 activity;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When storage is unavailable every cached file is treated as missing; without a
				// connection queued downloads are not restarted.
				boolean cachingOk = NetworkState.isStorageAvailable();
				boolean canStartDownloads = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					boolean currentAudioMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for the
					// current one so no row matches it.
					AudioItem currentItem = currentAudioMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
						
					final int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
						{
							continue;
						}
						
						String uri = item.uri;
						boolean uriMatches = item.matches(currentItem);
						
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							
							// A record marked downloaded whose file is gone loses the flag; a
							// DOWNLOADED state without the flag gains it if the file exists, or
							// falls back to NONE.
							if (cacheItem.downloaded)
							{
								boolean isFileAvailable = cachingOk ? isCachedFileAvailable(activity, cacheItem.fileName) : false;
								
								if (!isFileAvailable)
								{
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isFileAvailable = cachingOk ? isCachedFileAvailable(activity, cacheItem.fileName) : false;
								
								if (isFileAvailable)
								{
									activity.audioCacheService.setItemDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								
								changed = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;

							// Queued downloads resume only with a connection and only for
							// downloadable, non-live items.
							if (canStartDownloads && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A row still marked PLAYING or STREAMING that is no longer the
								// service's current item is set to STOPPED.
								if (!currentAudioMatches || !uriMatches)
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// The current item's record follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused. In any other state it is left alone and
						// not counted as a change.
						if (currentAudioMatches && uriMatches)
						{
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
								continue;
							}
							
							changed = true;
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run, since playing states cannot
					// be verified.
					final int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
						{
							continue;
						}
						
						String uri = item.uri;
						
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							
							if (cacheItem.downloaded)
							{
								boolean isFileAvailable = cachingOk ? isCachedFileAvailable(activity, cacheItem.fileName) : false;
								
								if (!isFileAvailable)
								{
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isFileAvailable = cachingOk ? isCachedFileAvailable(activity, cacheItem.fileName) : false;
								
								if (isFileAvailable)
								{
									activity.audioCacheService.setItemDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			
			// A cancelled task or an unchanged cache leaves the list alone.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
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
	 * Applies player broadcasts to the control bar, but only while the service is playing this
	 * activity's playlist; otherwise every broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
		
			final Audio102611 activity = Audio102611.this;

			if (!activity.isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum constant name; Enum.valueOf throws for a missing or
				// unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				
				switch (state)
				{
					// Preparing shows the service's title and the pause button and rewinds the
					// progress display to 0.
					case Preparing:
						if (audioService != null)
						{
							activity.setTrackTitle(audioService.getNowPlayingText());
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
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// On stop the title is blanked, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
						
					case Playing:
						activity.updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// Paused shows the play button and starts blinking the time label; Preparing,
					// Playing and Stopped stop the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						
						if (blinker != null)
						{
							blinker.start();
						}
						
						break;
						
					default:
						break;
				}
				
				// Every state change redraws the list so row indicators match the player.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra uses the same units as the seek bar progress and is
					// formatted for the time label.
					int newProgress = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newProgress);
					setCurrentTime(TimeFormatter.format(newProgress));
				}
			}
			else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows the no_track placeholder; while the player is stopped, new text
				// blanks the title unless it already shows that placeholder.
				if (newText == null || newText.length() == 0)
				{
					newText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						newText = "";
					}
				}
				
				setTrackTitle(newText);
			}
			else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.EltaLio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
				{
					// Error messages replace the title; a missing message changes nothing.
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Handles various Intents related to playlists
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Takes playlists the manager loaded or expanded into the activity and, when appropriate,
		 * into the service. connected is true only when the service has no playlist or the same
		 * one, so playback of another playlist is never replaced.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final Audio102611 activity = Audio102611.this;
			
			if ("com.EltaLio.Audio102611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean connected = activity.audioService != null;
				
				if (connected)
				{
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(activity.playlist))
					{
						connected = false;
					}
				}
				
				Playlist.RepeatMode repeatMode = activity.resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = activity.resolveShuffleMode();
				Playlist loadedPlaylist = Audio102611_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					// The manager's playlist replaces ours but keeps the saved modes;
					// applyLoadedPlaylist aligns it with the service, and the loaded list is saved
					// back through the manager.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(activity, playlist);
					refreshPlaylistView();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					savePlaylist();
					
					if (connected)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlayerControls();
					
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
				
				return;
			}
			else if ("com.EltaLio.Audio102611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or stale file triggers an expansion, whose result returns as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			}
			else if ("com.EltaLio.Audio102611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as a load, but the expansion was already told to save, so no save
				// is requested and the refresh progress is hidden afterwards.
				boolean connected = activity.audioService != null;
				
				if (connected)
				{
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(activity.playlist))
					{
						connected = false;
					}
				}
				
				Playlist.RepeatMode repeatMode = activity.resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = activity.resolveShuffleMode();
				Playlist loadedPlaylist = Audio102611_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(activity, playlist);
					refreshPlaylistView();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					
					if (connected)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				hideRefreshProgress();
				return;
			}
			else if ("com.EltaLio.Audio102611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			else if ("com.EltaLio.Audio102611.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					// Only ERROR_EXPANDING acts, hiding the refresh progress; Enum.valueOf throws
					// for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status)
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.EltaLio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Fills the info dialog fields from the item and the fetched metadata. Missing metadata, or
	 * the shared empty instance (compared by identity), gives just the item title and a blank
	 * status block. Otherwise the song title follows the item title after a blank line, e.g.
	 * "Radio X", blank line, "Song"; an empty song title keeps the item title alone.
	 */
	private static void fillTrackInfo(Audio102611 activity, AudioItem item, TrackMetadata metadata)
	{
		if (metadata == null || metadata == TrackMetadata.empty())
		{
			activity.trackInfoTitle = item.title;
			activity.trackInfoShoutcast = "";
		}
		else
		{
			String separator = System.getProperty("line.separator");
			String title = metadata.getSongTitle().length() > 0 ? (item.title + separator + separator + metadata.getSongTitle()) : item.title;
			activity.trackInfoTitle = title;
			// A status of 0 is shown as offline; any other value is shown as online.
			String shoutcast = activity.getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
				+ separator
				+ activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ separator
				+ activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ separator
				+ activity.getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ separator
				+ activity.getString(R.string.metadata_bitrate, metadata.bitrate);
			activity.trackInfoShoutcast = shoutcast;
		}
		
		// Artist, album and year are always blanked, so onPrepareDialog hides those sections; the
		// description comes from the item.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}
	
	/**
	 * A null or empty file name counts as unavailable; a name is resolved to a path by the cache
	 * service before its existence is checked, so the check needs the service bound.
	 */
	private static boolean isCachedFileAvailable(Audio102611 activity, String path)
	{
		return activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists();
	}
	
	private static String getAnalyticsEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * True for a non-null URI that differs from the last failed lookup; null is never treated as
	 * different.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return html != null && !html.equals(lastHtmlResponse);
	}
	
	/**
	 * Second step of the sound flow: needs storage write access. The action is remembered first
	 * because the answer may come later, through the rationale dialog or
	 * onRequestPermissionsResult, which receives the group id as request code. With access granted
	 * the sound is set at once and the pending action cleared.
	 */
	private void handleStoragePermission(int type, int trackIndex)
	{
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The dialog callback runs later, so it reads the remembered
									// type from the field rather than the parameter.
									ActivityCompat.requestPermissions(Audio102611.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Maps the menu group id to the RingtoneManager type; any other id does nothing.
			switch (type)
			{
				case RingtoneMenuId:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case NotificationMenuId:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case AlarmMenuId:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * First step of the sound flow: explains the need, then opens the system screen for writing
	 * settings. The result arrives in onActivityResult under request code 50; declining or
	 * cancelling forgets the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI names the app whose settings permission the screen
							// should show.
							intent.setData(Uri.parse("package:com.EltaLio"));
							startActivityForResult(intent, 50);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Both buttons share one click handler, which tells them apart by the which argument;
	 * cancelling goes to the separate cancel handler.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickHandler)
			.setNegativeButton(android.R.string.cancel, clickHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service's
	 * playlist is this one, so playback of another playlist shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean displayedPlaying = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (displayedPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (displayedPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Applies the repeat mode to the service, to the local playlist and to the indicator, then
	 * stores it under "REPEAT_MODE" with a synchronous commit. Menu paths pass a null message, so
	 * only button taps show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlaylistPreferences();
	
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ only
	 * in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (img != null)
		{			
			switch (repeatMode)
			{
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The later call with an explicit mode replaces this filter, so ALL_TRACKS
					// ends up tinted activeColor.
					img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on both playlists and reshuffles for SHUFFLE. The service's playlist is only
	 * reshuffled when its order differs from ours, so when both fields hold one instance it is
	 * shuffled once. SEQUENTIAL only records the mode. The choice is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPlaylistPreferences();
	
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * SHUFFLE changes only the tint and keeps the current drawable; the other modes reset the
	 * shuffle icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (btn != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Creates one toast on first use and then only swaps its text, so a new message replaces the
	 * one on screen; empty or null messages show nothing.
	 */
	private void showToast(String message)
	{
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
	
	/**
	 * Derives the control tints. With -1 the active colour is the text colour of the toolbar
	 * theme; if that theme cannot be resolved (id 0) activeColor keeps its previous value. The
	 * inactive colour is a secondary shade of the active one, or the same colour without a theme.
	 */
	private void applyThemeColors(int color)
	{
		// -1 means: take the color from the toolbar theme
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarThemeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView button;

		// Transport buttons and time and title text take the active colour; shuffle and repeat
		// start inactive until their indicators are redrawn.
		button = (ImageView) findViewById(R.id.play);

		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView) findViewById(R.id.pause);
		
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text;
		
		text = (TextView) findViewById(R.id.track_title);
		
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
		
		text = (TextView) findViewById(R.id.time_current);
		
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
		
		ImageView btn = (ImageView) findViewById(R.id.prev);
		
		if (btn != null)
		{
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		btn = (ImageView) findViewById(R.id.next);
		
		if (btn != null)
		{
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		btn = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (btn != null)
		{
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		btn = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (btn != null)
		{
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		text = (TextView) findViewById(R.id.time_total);
		
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Names a RingtoneManager type for toast messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;

		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(resId);
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones; each failure shows a toast naming the sound type. The actual
	 * work is handed to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int trackIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					
					intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
					
					startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the share text, always wrapped in the listening_to string. A null item gives an empty
	 * description and an untitled one gives its URI. Otherwise extras go in brackets in the order
	 * album, artist, year: title "Song", album "A", artist "B" gives "Song (A, B)". Remote items
	 * also get a space and their URI appended.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		
		if (item == null)
		{
			return getString(R.string.listening_to, description);
		}
		
		String title = item.title;
		
		if (title == null || title.length() == 0)
		{
			String file = item.uri;
			
			if (file != null && file.length() > 0)
			{
				description = item.uri;
			}
			
			return getString(R.string.listening_to, description);
		}

		String album = item.album;
		String artist = item.artist;
		String year = item.year;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasYear = year != null && year.length() > 0;
		
		if (hasAlbum || hasArtist || hasYear)
		{
			title += " (";
			
			if (hasAlbum)
			{
				title += album;
				
				if (hasArtist)
				{
					title += ", " + artist;
				}
				
				if (hasYear)
				{
					title += ", " + year;
				}
			}
			else if (hasArtist)
			{
				title += artist;
				
				if (hasYear)
				{
					title += ", " + year;
				}
			}
			else if (hasYear)
			{
				title += year;
			}
			
			title += ")";
		}
		
		if (item.isRemote())
		{
			if (title.length() > 0)
			{
				title += " ";
			}
			
			title += item.uri;
		}
		
		description = title;
		return getString(R.string.listening_to, description);
	}

	/**
	 * The playlist is not put in the intent; it is handed to the manager through
	 * setCurrentPlaylist before the SAVE intent starts the service.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102611.PlaylistManager.action.SAVE", null, this, Audio102611_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102611_playlist.json");
		Audio102611_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is updated even when the title view cannot be found, so the saved state still
		// reflects the last title.
		statusText = trackTitle;
		
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}
	
	/**
	 * The view is looked up lazily and cached; it stays null when the control bar has no such
	 * view.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Looks the seek bar up again when onStop dropped it, then rewinds bar and label to 0.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save the result. An
	 * empty playlist with the right name, modes and owner is published first as the manager's
	 * current playlist; the result returns as PLAYLIST_EXPANDED and the refresh progress shows
	 * meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.EltaLio.Audio102611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102611_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102611/playlist_42";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio102611_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102611_track_files);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102611_track_titles);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102611_track_descriptions);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102611_track_types);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102611_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	
	/**
	 * Requests a load of the saved JSON file no older than the given age; the outcome returns as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.EltaLio.Audio102611.PlaylistManager.action.LOAD", null, this, Audio102611_PlaylistManager.class);
		intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102611_playlist.json");
		intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}
	
	/**
	 * Creates the adapter once, with this activity as click and menu listener, and afterwards only
	 * swaps its playlist, then restores the saved scroll. Autoplay and pending refresh follow the
	 * same idle rule as the connection callback; with neither, pendingRefresh is left untouched.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102611));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (pendingRefresh)
			{
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
		
			pendingRefresh = false;
		}
	}
	
	/**
	 * Moves the local cursor first, so the index is kept even when the service is not bound.
	 * Playback is only requested for an index the adapter can resolve, and binding is started if
	 * the service is not bound yet, otherwise the controls are refreshed at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view forces setTrackTitle to look it up again for the new
			// track.
			titleView = null;
			
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerControls();
			}
		}
	}
	
	/**
	 * The saved preference wins; because getSavedShuffleMode falls back to SEQUENTIAL whenever the
	 * preferences exist, the playlist and service fallbacks are reached only when no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * Same precedence as resolveShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode resolveRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPlaylistPreferences();
		// Enum.valueOf throws if the stored string is not a constant name.
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		return shuffleMode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPlaylistPreferences();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

		return repeatMode;
	}
	
	/**
	 * Keeps the loaded playlist in step with what the service plays. It is called after the
	 * activity's playlist was replaced, so isEqualTo compares the service's playlist with the
	 * loaded one. A service playing an unrelated playlist makes it return without touching the
	 * service.
	 */
	private void applyLoadedPlaylist(Audio102611 activity, Playlist loadedPlaylist)
	{
		if (activity.audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				
				if (!servicePlaylist.isEqualTo(activity.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					
					// If the service's index no longer points at the item it plays, that item is
					// searched in the loaded list, first as an item and then by URI. Example:
					// service index 4 but the playing item is now at 6 gives index 6; not found
					// gives -1 and the index is left unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();
					
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem()))
					{
						AudioItem currentItem = activity.audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentItem);
							
							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				// The loaded playlist takes the player's state before replacing the service's
				// playlist.
				loadedPlaylist.playerState = activity.audioService.getState();
			}
			
			activity.audioService.setPlaylist(loadedPlaylist);
			activity.audioService.startPosition = 0;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, such as an empty list,
	 * plus the player state and current track, in this activity's private preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
		{
			return;
		}
		
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (firstVisiblePosition == -1)
		{
			firstVisiblePosition = 0;
		}
			
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", firstVisiblePosition);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	private void restoreListPosition()
	{
		// Scrolls back to the saved row, or to the top when nothing was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			int savedPosition = preferences.getInt("listIndex", 0);
				
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(savedPosition);
			}
		}
	}

	private SharedPreferences getPlaylistPreferences()
	{
		// Shuffle and repeat modes live in this named preferences file, separate from the
		// per-activity preferences used for the list position.
		return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Gate for most control updates: true only when both objects exist and the service holds the
	 * same playlist as this activity.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * progressRunning so onCreateOptionsMenu shows the progress once the item is created.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
		{
			progressRunning = true;
		}
	}
	
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressRunning = false;
	}

	/**
	 * Before Android M the settings permission is granted at install time, so it always counts as
	 * granted there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as telephony present; only PHONE_TYPE_NONE, as on a
		// device without a phone radio, counts as absent.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Looks the seek bar up fresh each time and shows one of two states. When the service is not
	 * playing this playlist everything is disabled and reset to "0:00" and the no_track title.
	 * Otherwise the bar takes the track's duration and position, the time labels are filled, and
	 * progressUpdater is scheduled while playing.
	 */
	private void updatePlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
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
			else
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is only taken from the service when none was set yet or it shows
					// the no_track placeholder, so a title set by a broadcast is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					String newText;
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						newText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						newText = "0:00";
					}
					
					setCurrentTime(newText);
					int duration = audioService.getDuration();
					
					if (duration != -1)
					{
						newText = TimeFormatter.format(duration);
					}
					else
					{
						newText = "0:00";
					}
					
					setTotalTime(newText);
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// The listener is installed again on every call; user drags move the service only
				// while this playlist is playing, but the time label always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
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
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Only acts once the time label has been looked up, and leaves it visible so a stopped blink
	 * does not hide it.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Entry point for fetch results: clears the task and pending item immediately, then on the
	 * main thread removes the progress dialog, fills the fields, resets the scroll and shows the
	 * info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GetTrackInfoDialogId);
					fillTrackInfo(Audio102611.this, item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TrackInfoDialogId);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
}
