/*
 * Shows a playlist of audio tracks in a RecyclerView with transport, shuffle and repeat controls,
 * and drives playback by sending intents to a bound AudioService. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager to load or expand a saved copy, which
 * answers by local broadcast; onStart binds the player and registers the receivers that onStop
 * removes. Once connected, the service's playlist is compared with this screen's, and playback
 * state is shown only while both are the same playlist. Shuffle and repeat modes persist in shared
 * preferences, and a row context menu offers track info, sharing, sound setting and cache actions.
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
 * Registers itself as the click listener of every control button and as the item-click and
 * context-menu listener of the PlaylistAdapter, so all user actions on the controls and rows
 * arrive in methods of this class.
 */
public class Audio102655 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /////////////////////////////////////////////////////////////////////
    // Private data
    /////////////////////////////////////////////////////////////////////

	int themeId = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no-track string to decide whether a title should be
     * refreshed or cleared.
     */
    private String statusText;

	private boolean retainingInstance;

	private int toolbarColor;

	private LocalBroadcastManager localBroadcastManager;

	protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh action only while the options menu includes it; startRefreshProgress and
     * stopRefreshProgress work through it and fall back to the progressWhenReady flag when it is
     * null.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the options menu existed, which onCreateOptionsMenu
	 * replays once refreshMenuItem is found. needRefreshAction decides whether the refresh item
	 * stays in the menu at all and is set when the playlist is expandable.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; uses check it for null
     * because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;

	/**
	 * The playlist shown by this screen. It can be the very object the service holds, adopted in
	 * onServiceConnected, or a separate copy that isSamePlaylist compares with the service's.
	 */
	private Playlist playlist;

	private TextView trackTitleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private Toast toast = null;

	protected RecyclerView recyclerView;

	/**
	 * Default tints until applyThemeColors replaces them: the primary tint colors the transport
	 * buttons and the title and time texts, the secondary tint the shuffle and repeat indicators
	 * in their off state.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;

	/**
	 * serviceBinding keeps onStart from issuing a second bindService while one is in flight;
	 * serviceBound turns true in onServiceConnected. onStop clears both after unbinding so the
	 * next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Receives the bound AudioService. After connecting it refreshes the controls, resumes the
	 * pause blink, reconciles the service's playlist with this screen's and carries out any
	 * auto-play request that was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
    	@Override
    	public final void onServiceConnected(ComponentName cn, IBinder service) {
    		// The binder exposes the service through serviceReference; the checks below allow the
    		// value read from it to be null.
    		audioService = (AudioService)(((ServiceBinder)service).serviceReference.get());
    		serviceBound = true;

    		// Runs before the playlist reconciliation below, so it compares this screen's playlist
    		// with whatever the service already held.
    		updatePlaybackUi();
    		if(audioService != null) {
    			if(isPlayingThisPlaylist()) {
    				if(audioService.getState() == AudioService.PlayerState.Paused) {
        				// Blink the current time to indicate we are paused
        				if(blinker != null) {
        					blinker.start();
        				}
    				}
    			}
    		}

        	// Three cases: the service has no playlist or an empty one, so it receives this
        	// screen's list without auto-play; it already holds the same playlist, so this screen
        	// adopts the service's copy to show its current index and state; or it holds another
        	// playlist, which is left untouched.
        	if(playlist != null) {
        		if(audioService != null) {
    				Playlist servicePlaylist = audioService.getPlaylist();
        			if(servicePlaylist == null || servicePlaylist.size() == 0) {
        				audioService.setPlaylist(playlist);
        				audioService.startPosition = 0;
        				audioService.setAutoPlay(false);
        			}
        			else if(playlist.isSamePlaylist(servicePlaylist)) {
        				playlist = servicePlaylist;
        				audioService.startPosition = 0;
        				audioService.setAutoPlay(false);
        				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        				if(adapter != null) {
        					adapter.setPlaylist(servicePlaylist);
        				}
        			}

        			// An AutoPlayTrack extra from the launching intent starts that track only when
        			// the service is stopped, or is paused on a different playlist, so playback
        			// already under way is not restarted. Example: launched with track 2 while
        			// this same playlist is paused, nothing plays and the request is dropped by
        			// resetting autoPlayTrack to -1.
        			if(autoPlayTrack >= 0) {
        	    		if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
        	    			playTrack(autoPlayTrack);
        	    		}
        	    		autoPlayTrack = -1;
        	    		autoPlayPending = false;
            		}
        			else if(autoPlayPending) {
        				playTrack(0);
        				autoPlayPending = false;
        			}
    			}
    		}

    		// Icons follow getShuffleMode and getRepeatMode, which prefer the values saved in
    		// preferences over those of the playlist or service.
    		updateShuffleIcon(getShuffleMode());
    		updateRepeatIcon(getRepeatMode());
    	}

    	@Override
    	public final void onServiceDisconnected(ComponentName cn) {
    		// Only the flag is cleared; audioService keeps its last value until onDestroy, so
    		// later calls still reach that object.
    		serviceBound = false;
    	}
    };

	private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

	/**
	 * Connection to the audio cache service. On connect it selects audio_cache.dat, then passes
	 * the screen's own Audio102655_cache.dat to mergeAndDelete, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
    	public final void onServiceConnected(ComponentName cn, IBinder service) {
    		audioCacheService = (AudioCacheService)(((ServiceBinder)service).serviceReference.get());
    		cacheServiceBound = true;

    		audioCacheService.selectFile("audio_cache.dat");
    		audioCacheService.mergeAndDelete("Audio102655_cache.dat");
    	}

    	@Override
    	public final void onServiceDisconnected(ComponentName cn) {
    		cacheServiceBound = false;
    		metadataTask = null;
    	}
    };

    /**
     * Each tick flips the current-time label between visible and invisible to mark a paused track;
     * blinkVisible holds the visibility applied on the next tick. stopBlinking halts the timer and
     * forces the label back to VISIBLE so it is not left hidden mid-blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	@Override
    	public final void run() {
    		if(currentTimeView != null) {
        		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        		blinkVisible = !blinkVisible;
    		}
    	}
    });

    private boolean blinkVisible = false;

  	/**
  	 * Refreshes the seek bar and current-time label from the service and reposts itself every 1000
  	 * ms while the service reports playing, so the chain ends by itself once playback pauses or
  	 * stops. It also returns early when the service or seek bar is gone; onStop nulls seekBar,
  	 * which ends a queued chain.
  	 */
  	private Runnable progressUpdater = new Runnable() {
  		@Override
  		public final void run() {
			if(audioService == null) {
				return;
			}

    		if(seekBar == null) {
    			return;
    		}

    		int position = audioService.getPosition();
    		// getPosition gives -1 when there is no position; that value still goes to
    		// setProgress, which ProgressBar clamps to its minimum, and the label shows 0:00.
    		if(position != -1) {
    			seekBar.setProgress(position);
        		setCurrentTime(TimeFormatter.format(position));
    		}
    		else {
    			seekBar.setProgress(position);
        		setCurrentTime("0:00");
    		}

			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
    	}
    };

    private CacheRequest metadataTask;

	private Audio102655.CacheSyncTask cacheSyncTask;

    private View trackInfoView;

	/**
	 * Contents of the track info dialog (id 2), filled by showTrackInfo and read by
	 * onPrepareDialog. They are saved in and restored from the instance state so a recreated
	 * screen can rebuild the dialog with the same text; trackInfoScrollY keeps the description's
	 * scroll offset.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    /**
     * Track whose info the progress dialog (id 3) is fetching; set while such a request is being
     * started or runs, and parcelled into the instance state while set.
     */
    AudioItem pendingItem;
    /**
     * Sound request waiting for a permission: the request code (1 ringtone, 2 notification, 3
     * alarm) and the playlist index it applies to. Both are -1 when nothing is waiting; the paths
     * that finish or abandon the request reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created on the UI thread together with the activity, so runnables posted here, such as the
     * removeDialog calls from track info callbacks, run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Background task fetching track info for dialog 3; cancelled when that dialog is cancelled or
     * the screen is destroyed.
     */
    TrackInfoTask pendingTask;

    /**
     * Compared by hasNewErrorPage against a live stream's URI to decide whether its info is
     * fetched again; saved and restored under the LastBad7Html key.
     */
    volatile String lastErrorHtml;

	/**
	 * True when the track arrays describe a playlist that the playlist manager expands instead of
	 * one built directly from resources; it enables the refresh action and the save in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Checked by onServiceConnected and refreshList; when true and no specific track is requested,
	 * the first track is played and the flag cleared.
	 */
	private boolean autoPlayPending;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Track index requested by the launching intent's AutoPlayTrack extra, -1 meaning none. It is
	 * consumed by whichever of onServiceConnected or refreshList first finds both the playlist and
	 * the service available.
	 */
	private int autoPlayTrack = -1;

    /**
     * True while the track info dialog is open; saved in the instance state and used in onCreate
     * to pass a maximum age of 0 when reloading the playlist.
     */
    boolean showingTrackInfo;

	/**
	 * Switches for the row context menu entries and their handlers; with these initial values only
	 * sharing is offered, because ringtone, notification and alarm are off.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the toolbar share action, pinned as an
	 * always-shown icon, or removes it.
	 */
	private boolean shareActionEnabled = true;
	private static boolean firstRun = true;
	/**
	 * Static, so one reachability checker serves every instance of this screen.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	private int displayRotation = -1;

    /////////////////////////////////////////////////////////////////////
    // Inherited methods
    /////////////////////////////////////////////////////////////////////

	@Override
	public void onStart() {
	    super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);

	    // The bind intent carries the START action and player type 0; serviceBinding is raised
	    // before bindService so a repeated onStart during a pending bind does not bind twice.
	    if(!serviceBound && !serviceBinding) {
			Intent intent = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }

	    // Each receiver is registered only while its field is null, and onStop unregisters and
	    // nulls it, so registrations stay paired. LocalBroadcastManager delivers only broadcasts
	    // sent within this app's process.
	    if(audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.EltaLio.broadcast.STATE_CHANGED");
		    filter.addAction("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.EltaLio.broadcast.POSITION_CHANGED");
		    filter.addAction("com.EltaLio.broadcast.TRACK_CHANGED");
		    filter.addAction("com.EltaLio.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	    }

	    if(setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.EltaLio.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.EltaLio.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	    }

	    // Receives the playlist manager's replies to the load, expand and save requests this
	    // screen starts.
	    if(playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.EltaLio.Audio102655.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }

	    // With the service not yet connected this shows the no-track state; onServiceConnected
	    // calls it again once the service is available.
	    updatePlaybackUi();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The empty body without a super call replaces the base activity's handling, so a user leave
	 * hint triggers nothing for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means no color was extracted, so the controls keep their background and
		// only the text tint is applied; applyThemeColors in turn treats a text color of -1 as a
		// request to use the toolbar theme's text color.
		if(swatchColor != -1) {
	    	toolbarColor = swatchColor;
	    	LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	    	if(musicControls != null) {
	    		musicControls.setBackgroundColor(swatchColor);
	    	}
		}

		applyThemeColors(textColor);
	}

   @Override
    public void onBackPressed() {
      super.onBackPressed();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up the share action
		if(shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
		   		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if(menuItem != null) {
		   		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		   		menuItem.setIcon(R.drawable.ic_share_black_24dp);
	    	}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. A progress request made before
		// the menu existed is replayed here, now that refreshMenuItem can take it.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled starts true; cases that leave the item to the base class set it false, and the
		// return short-circuits so the base class runs only for those.
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	    switch (item.getItemId()) {
	        // Always answered with the no-current-track toast.
	        case R.id.goto_current_track:
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	break;

	        // The menu applies shuffle without a toast message, and these cases still pass the
	        // item on to the base class afterwards.
	        case R.id.shuffle_mode_on:
	        	shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		    	setShuffleMode(shuffleMode, null);
	        	handled = false;
	        	break;

	        case R.id.shuffle_mode_off:
	        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		    	setShuffleMode(shuffleMode, null);
	        	handled = false;
	    		break;

	        // Repeat changes need a playlist; without one the item goes to the base class instead.
	        case R.id.repeat_mode_off:
	        	if(playlist != null) {
		        	repeatMode = Playlist.RepeatMode.OFF;
		        	setRepeatMode(repeatMode, null);
	        	}
	        	else {
	        		handled = false;
	        	}
	    		break;

	        case R.id.repeat_mode_single:
	        	if(playlist != null) {
		        	repeatMode = Playlist.RepeatMode.ONE_TRACK;
		        	setRepeatMode(repeatMode, null);
	    		}
	        	else {
	        		handled = false;
	        	}
	        	break;

	        case R.id.repeat_mode_all:
	        	if(playlist != null) {
		        	repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		        	setRepeatMode(repeatMode, null);
	    		}
	        	else {
	        		handled = false;
	        	}
	        	break;

	        case R.id.share:
	        {
	        	String description = "";
				// Builds the shared text from the service's now-playing text, skipping it when it
				// equals the no-track string, and appends the URI of a remote item. Example: now
				// playing Song from a remote item with URI u gives the listening_to text for Song,
				// a space, then u.
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}

					AudioItem aItem = audioService.getCurrentItem();
					if(aItem != null && aItem.isRemote()) {
			    	  	if(description.length() > 0) {
			    	  		description += " ";
			    	  	}
			    	  	description += aItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
			    	  	description = describeItem(playlist.getCurrentItem());
				}

		    	  // If there is no description, summarize the channel
	        	if(description.length() == 0) {
		    	  	description = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
	        	}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
			}
	        	break;

	        case R.id.refresh:
    		{
	        	// The scroll position is saved before expanding, and refreshList restores it when
	        	// the expanded playlist arrives.
	        	saveListPosition();
	        	expandPlaylist();
	        	getEventName();
	        	getActivityTitleForAnalytics();
	        }
	        	break;

	        // Sends the service's own stop action to its class through startService.
	        case R.id.stop: {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(intent);
				}
	        }
	        	break;

	        default:
	        	// Call the base class to do any other menu items
	    		handled = false;
	    }

	    return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Publishes a playlist built only from name, source, modes and owner through the manager's
     * static setCurrentPlaylist, then starts the EXPAND action with the resource array ids and
     * file name. The manager replies with PLAYLIST_EXPANDED or ERROR, which
     * PlaylistManagerReceiver turns into a list refresh or into stopping the progress icon.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("com.EltaLio.Audio102655.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102655_PlaylistManager.class);
    	// Put the filtering in the extra and just share the filename
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.name = "Audio102655/playlist_114";
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.ownerClassName = getClass().getName();
    	// Set before startService so the playlist is in place when the EXPAND action runs.
    	Audio102655_PlaylistManager.setCurrentPlaylist(builder.build());
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102655_track_files);
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102655_track_titles);
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102655_track_descriptions);
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102655_track_types);
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102655_playlist.json");
    	// Asks the manager to save after expanding; the EXPANDED handler, unlike the LOADED one,
    	// does not call savePlaylist itself.
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Change the menu refresh tool to a progress icon
		startRefreshProgress();
   }

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Saves the track info dialog's data, the pending info request and the refresh and status
	    // flags under the keys onCreate reads back. The scroll offset is read from the live view
	    // and saved only while the dialog is open.
	    super.onSaveInstanceState(outState);

	    if(pendingItem != null) {
	    	outState.putParcelable("GettingTrackInfo", pendingItem);
	    }

	    outState.putString("LastBad7Html", lastErrorHtml);

	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if((showingTrackInfo) && trackInfoView != null) {
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if(scrollView != null) {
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved values are read back in onCreate from the same bundle rather than here.
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True only for a non-null value that differs from lastErrorHtml; a null argument gives false.
	 * Example: with lastErrorHtml null, any non-null URI counts as new.
	 */
	private boolean hasNewErrorPage(String html) {
		return html != null && !html.equals(lastErrorHtml);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running track info fetch and forgets its item, then drops the service
		// reference and stops the blink timer before the base teardown.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;
		blinker.stop();

        super.onDestroy();

	}

	@Override
	public void onStop() {
    	// Undoes onStart: the playlist is saved while it is still held, the cache sync is
    	// cancelled, the player unbound and all three receivers removed.
    	super.onStop();

		if(playlistExpandable) {
	        // If we are loading or expanding the playlist, don't actually save it
			if(!Audio102655_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
	    }

		// The cache sync reads this activity's fields from a background thread, so it is cancelled
		// when the screen stops.
		if(cacheSyncTask != null) {
  	  	    cacheSyncTask.cancel(true);
  	  	    cacheSyncTask = null;
  	    }

	    // Clearing serviceBinding as well lets the next onStart bind again.
	    if(serviceBound) {
	    	unbindService(playerConnection);
	    	serviceBound = false;
    		serviceBinding = false;
	    }

	    if(audioServiceReceiver != null) {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
		}

	    if(setRingtoneReceiver != null) {
	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
		}

	    if(playlistManagerReceiver != null) {
	        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
		}

	    // These views are looked up again on demand by setTrackTitle and updatePlaybackUi; a null
	    // seekBar also makes a queued progressUpdater return without rescheduling.
	    trackTitleView = null;

	    seekBar = null;

		// Collapses the refresh progress and clears any deferred progress request.
		stopRefreshProgress();
    }

	/**
	 * Scrolls the list back to the row index saved by saveListPosition in the activity's private
	 * preferences, row 0 when none was saved.
	 */
	private void restoreListPosition() {
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if(prefs == null) {
    		return;
    	}
  	  	int index = prefs.getInt("listIndex", 0);
  	  	if(layoutManager != null) {
  	  		layoutManager.scrollToPosition(index);
  	  	}
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, plus the
     * playlist's player state name and current index when a playlist exists. commit writes
     * synchronously, so the values are stored before the caller continues.
     */
    private void saveListPosition() {
  	  	if(layoutManager != null) {
	  	    // Returns NO_POSITION when no row is fully visible, for example in an empty list. That
	  	    // is stored as 0.
	  	    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	  	    if(index == RecyclerView.NO_POSITION) {
	  	    	index = 0;
	  	    }

	  	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	  	    if(prefs != null) {
	  	  	    SharedPreferences.Editor editor = prefs.edit();
	  	  	    if(editor != null) {
	  	  	    	editor.putInt("listIndex", index);
	  	  	    	if(playlist != null) {
	  	  	  	    	editor.putString("playerState", playlist.playerState.name());
	  	  	  	    	editor.putInt("currentTrack", playlist.getCurrentIndex());
	  	  	    	}
	  	  	    	editor.commit();
	  	  	    }
			}
    	}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio102655_activity_title);
	}

	/////////////////////////////////////////////////////////////////////
    // Overridden methods
    /////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestart() {
    	// When the playlist is expandable and the screen returns to the foreground, a playlist the
    	// manager reports as EXPANDED is expanded again, and a SAVED one goes through
    	// loadPlaylistIfStale with a maximum age of 86400000 ms, one day. Other statuses leave the
    	// playlist alone.
    	super.onRestart();

    	if(playlistExpandable) {
    		AdLoader.refresh();

    		PlaylistStatus status = Audio102655_PlaylistManager.getStatus(this);
    		if(status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		}
    		else if(status == PlaylistStatus.SAVED) {
    			loadPlaylistIfStale(86400000);
    		}
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is written on every pause so restoreListPosition finds it after
		// recreation.
		saveListPosition();

    	retainingInstance = false;
	}

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, then chooses how the playlist is
        // obtained; binding the player is left to onStart, which relies on localBroadcastManager
        // being set here.
        super.onCreate(savedInstanceState);

		boolean didTrackInfo = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio102655_activity_title);

   		// Get the image buttons for the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// If inflating the stub yields no view, the stub is hidden so the layout reserves no space
		// for it.
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// Passing NO_ID keeps the inflated layout's own id in place of the stub's, so
			// findViewById(R.id.play) and the others still resolve.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
    		if(inflated == null) {
    			stub.setVisibility(View.GONE);
    		}
		}

        // Each control is looked up and wired to onClick only when found, so a layout lacking one
        // of the buttons still works.
        if(playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
        	playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

       	// Unlike the buttons, the RecyclerView is required: it is used here without a null check.
       	recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId starts at -1 and is resolved once per instance; it names the app in share texts.
        if(themeId == -1) {
        	themeId = ThemeResolver.resolve(this);
        }

	    // On recreation the track info, the pending request, the status title and the refresh
	    // flags are restored; a saved pending item means a track info request was under way, which
	    // sets didTrackInfo.
	    if(savedInstanceState != null) {
	       	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

	        lastErrorHtml = savedInstanceState.getString("LastBad7Html");

	        pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	        if(pendingItem != null) {
	        	didTrackInfo = true;
	        }

	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		    statusText = savedInstanceState.getString("StatusText");
		   	if(statusText != null) {
		   		setTrackTitle(statusText);
		   	}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

        Intent intent = getIntent();
        if(intent != null) {
        	// -1 when the extra is absent; the actual start waits for refreshList or
        	// onServiceConnected.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
           	intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Determine if we're loading a playlist in an alternate thread
    	if(!Audio102655_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102655_track_types, R.array.Audio102655_track_files);
 			if(playlistExpandable) {
 	        	needRefreshAction = true;
 	        	// If we have shown track info, we probably have the current playlist.
 	        	// Otherwise, we want to check the playlist age.
 	        	long maxAgeMillis = 86400000;
 	        	if(showingTrackInfo || didTrackInfo) {
 	        		maxAgeMillis = 0;
 	        	}
 	        	// The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
 	        	// starts an expansion.
 	        	loadPlaylistIfStale(maxAgeMillis);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio102655/playlist_114";
				builder = builder.fromResources(this, R.array.Audio102655_track_files,
						R.array.Audio102655_track_titles,
						R.array.Audio102655_track_descriptions,
						R.array.Audio102655_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// A plain playlist is complete here, so refreshList attaches the adapter at once
				// and no manager reply is awaited.
				playlist = builder.build();
	        	refreshList();
 			}
    	}
    	else {
    		// Determine if we are loading or expanding the playlist in an alternate thread
    		if(savedInstanceState == null) {
	            // On a fresh start the flags are computed here; after recreation the restored
	            // values are kept.
	            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102655_track_types, R.array.Audio102655_track_files);
   	        	needRefreshAction = playlistExpandable;
    		}
   	        // An expansion still running in the manager shows the refresh progress, deferred until
   	        // the menu exists if needed.
   	        if(Audio102655_PlaylistManager.isExpanding(this)) {
   	        	startRefreshProgress();
   	        }
    	}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

  		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
  		if(display != null) {
  			displayRotation = display.getRotation();
  		}

  		// -1 makes applyThemeColors derive the tint from the toolbar theme; onToolbarSwatchReady
  		// later reapplies it with a concrete text color.
  		applyThemeColors(-1);

   }

	/**
	 * Starts the manager's LOAD action for Audio102655_playlist.json, passing maxAgeMillis as
	 * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED installs the
	 * list, PLAYLIST_NOT_LOADED starts expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.EltaLio.Audio102655.PlaylistManager.action.LOAD", null, this, Audio102655_PlaylistManager.class);
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102655_playlist.json");
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * OFF uses the plain icon with the secondary tint, ONE_TRACK the repeat-one icon with the
	 * primary tint, and ALL_TRACKS the plain icon with the primary tint, so OFF and ALL_TRACKS
	 * differ only by color. Any other mode gets the plain icon in the secondary tint and returns
	 * early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			int color;
	    	switch(repeatMode) {
	    		case OFF:
	    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			color = secondaryTint;
	    			break;
	    		case ONE_TRACK:
	    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    			color = primaryTint;
	    			break;
	    		case ALL_TRACKS:
	    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	      	    	repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	    			color = primaryTint;
	    			break;
	    		default:
	    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	      	    	repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
	    			return;
	    	}

			// SRC_IN keeps the icon's alpha shape and paints it in the chosen tint.
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows shuffle state by tint: SEQUENTIAL resets the shuffle icon with the secondary tint,
	 * SHUFFLE keeps the current drawable and applies the primary tint, and other values fall back
	 * to the secondary look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			int color;
	    	switch(mode) {
	    		case SEQUENTIAL:
	    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	      	    	color = secondaryTint;
	    			break;
	    		case SHUFFLE:
	    			color = primaryTint;
   	    			break;
	    		default:
	    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
	    			return;
    	    }

        	shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Playing counts only when the service is on this screen's playlist, so playback of another
	 * playlist still shows Play here. Exactly one of the two buttons is visible, and both are
	 * looked up lazily if not cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playerPlaying = playing && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(playerPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playerPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so state saving and the
	 * no-track comparisons follow the requested text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Caches the label on first use; onStop does not reset this cache, unlike the title view and
	 * seek bar.
	 */
	private void setCurrentTime(String current) {
    	if(currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}

    	if(currentTimeView != null) {
    		currentTimeView.setText(current);
       }
	}

	private void setTotalTime(String total) {
    	if(totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}

    	if(totalTimeView != null) {
    		totalTimeView.setText(total);
    	}
	}

	/**
	 * Applies the mode to the service, then to this screen's playlist, updates the icon and saves
	 * the name under REPEAT_MODE, where getRepeatMode finds it later; a toast appears only for a
	 * non-empty message, and menu selections pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Update the audio service
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Update the active playlist
	   	if(playlist != null) {
			playlist.repeatMode = mode;
		}

	   	updateRepeatIcon(mode);

	   	SharedPreferences prefs = getPrefs();
	   	if(prefs !=  null) {
	   		SharedPreferences.Editor editor = prefs.edit();
	   		if(editor != null) {
	  	  		editor.putString("REPEAT_MODE", mode.name());
	  	  		editor.commit();
	   		}
	   	}

	   	if(message != null && message.length() > 0) {
	    	showToast(message);
	   	}
	}

	@Override
	public void onClick(View v) {
	   	if(v == null) {
	   		return;
	   	}

	   	int id = v.getId();
	    // Play hands this screen's playlist to the service with start position 0 and asks, through
	    // the service's own play action, for its current index (0 without a playlist) with player
	    // type 0.
	    if(id == R.id.play) {
			if(audioService != null) {
		    	audioService.setPlaylist(playlist);
		    	audioService.startPosition = 0;
		    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    		intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    		intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
		    	startService(intent);
		    	getEventName();
		    	getActivityTitleForAnalytics();
			}
	    }
	    else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    	startService(intent);
		   }
	    }
	    else if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	startService(intent);
			}
	    }
	    else if(id == R.id.prev) {
	    	// When the service plays this playlist, previous and next go to the service; otherwise
	    	// only the local current index moves and the rows are redrawn to show it, without
	    	// starting playback.
	    	if(isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		    	startService(intent);
	   		}
			else if(playlist != null) {
				playlist.previous();
   				RecyclerView.Adapter adapter = recyclerView.getAdapter();
   				if(adapter != null) {
   					adapter.notifyDataSetChanged();
   				}
			}
	        else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	    }
	    else if(id == R.id.next) {
	    	if(isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		    	startService(intent);
	   		}
	    	else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
   				RecyclerView.Adapter adapter = recyclerView.getAdapter();
   				if(adapter != null) {
   					adapter.notifyDataSetChanged();
   				}
	    	}
	        else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	    }
	    else if(id == R.id.indicator_shuffle) {
	    	// Toggles between SEQUENTIAL and SHUFFLE; any value other than SEQUENTIAL switches to
	    	// SEQUENTIAL.
	    	Playlist.ShuffleMode mode = getShuffleMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
	    }
	    else if(id == R.id.indicator_repeat) {
	    	// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
	    	// naming the new mode.
	    	Playlist.RepeatMode mode = getRepeatMode();
			switch(mode) {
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
	 * Computes the primary tint, -1 meaning take the toolbar theme's text color, then the
	 * secondary tint, which equals the primary unless the toolbar theme supplies a secondary color
	 * derived from it. Example: with no toolbar theme and -1 passed, both tints become the primary
	 * tint held before the call. The primary tint then colors the transport buttons and texts, the
	 * secondary tint the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int primaryTint) {
		if(primaryTint == -1) {
			int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        	if(resid != 0) {
        		primaryTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resid));
        		this.primaryTint = primaryTint;
        	}
		}
		else {
			this.primaryTint = primaryTint;
		}
		this.secondaryTint = this.primaryTint;
		int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if(resid != 0) {
			this.secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resid), this.primaryTint);
    	}

		ImageView view = (ImageView)findViewById(R.id.play);
		if(view != null) {
        	view.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if(view != null) {
        	view.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.primaryTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.primaryTint);
		}
		view = (ImageView)findViewById(R.id.prev);
		if(view != null) {
        	view.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if(view != null) {
			view.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if(view != null) {
        	view.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null) {
        	view.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(this.primaryTint);
		}
	}

    /**
     * Applies the mode to this screen's playlist, shuffling it when shuffle is turned on, then to
     * the service's playlist. The service copy is shuffled only when there is no local playlist or
     * its order differs from the local one, so an order that already matches is left as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    	if(playlist != null) {
    		playlist.shuffleMode = mode;
   	    	if(mode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}

    	Playlist servicePlaylist = null;
		if(audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
		}
    	if(servicePlaylist != null) {
    		servicePlaylist.shuffleMode = mode;
   	    	if(mode == Playlist.ShuffleMode.SHUFFLE) {
 	    		if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
 	    		}
    		}
   	    }

    	updateShuffleIcon(mode);

	   	SharedPreferences prefs = getPrefs();
	   	if(prefs !=  null) {
	   		SharedPreferences.Editor editor = prefs.edit();
	   		if(editor != null) {
 	  	  		// Saved under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
 	  	  		editor.putString("PLAYLIST_MODE", mode.name());
	  	  		editor.commit();
	   		}
   		}

	   	if(message != null && message.length() > 0) {
	    	showToast(message);
    	}
    }

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode supplies OFF when nothing is saved, so the playlist, service and OFF
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = loadSavedRepeatMode();
    	if(mode == null) {
	   		if(playlist != null) {
	   			mode = playlist.repeatMode;
	   		}
	    	else if(audioService != null) {
	    		mode = audioService.getRepeatMode();
	    	}
	   		else {
	   			mode = Playlist.RepeatMode.OFF;
	   		}
    	}

    	return mode;
    }

    /**
     * Same order as getRepeatMode: the saved value with SEQUENTIAL as the stored default, and the
     * playlist or service only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = loadSavedShuffleMode();
    	if(mode == null) {
	   		if(playlist != null) {
	   			mode = playlist.shuffleMode;
	   		}
	    	else if(audioService != null) {
	    		mode = audioService.getShuffleMode();
	    	}
	   		else {
	   			mode = Playlist.ShuffleMode.SEQUENTIAL;
	   		}
    	}

    	return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
	   	SharedPreferences prefs = getPrefs();
	   	// Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
	   	// name; the same holds for the shuffle mode below.
	   	return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
	   	SharedPreferences prefs = getPrefs();
	   	return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

	/**
	 * Formats an item for sharing: the title, then artist, album and year in parentheses joined by
	 * commas, skipping empty parts, then the URI for remote items. Example: title Song, artist A,
	 * no album, year 1999 and remote URI u give Song (A, 1999) u. Without a title only the URI is
	 * used, and the result is always wrapped in the listening_to string, even when empty.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
    	if(audioItem != null) {
    		String title = audioItem.title;
    		if(title != null && title.length() > 0) {
    			String artist = audioItem.artist;
    			if(artist == null) {
    				artist = "";
    			}
    			String album = audioItem.album;
    			if(album == null) {
    				album = "";
    			}
    			String year = audioItem.year;
    			if(year == null) {
    				year = "";
    			}

    			boolean hasArtist = artist.length() > 0;
    			boolean hasAlbum = album.length() > 0;
    			boolean hasYear = year.length() > 0;

    			if(hasArtist || hasAlbum || hasYear) {
        			title += " (";
    	  	  		if(hasArtist) {
    	  	  			title += artist;
    	  	  			if(hasAlbum) {
    	  	  				title += ", " + album;
    	  	  			}
    	  	  			if(hasYear) {
       	  	  				title += ", " + year;
    	  	  			}
    	  	  		}
    	  	  		else if(hasAlbum) {
    	  	  			title += album;
 	  	  				if(hasYear) {
	  	  					title += ", " + year;
	  	  				}
    	  	  		}
    	  	  		else if(hasYear) {
		  	  				title += year;
    	  	  		}
    	  	  		title += ")";
    			}

    	  		if(audioItem.isRemote()) {
    	  			if(title.length() > 0) {
    	  				title += " ";
    	  			}
    	  			title += audioItem.uri;
    	  		}

    	  		description = title;
    		}
    	  	else {
    	  		String url = audioItem.uri;
    	  		if(url != null && url.length() > 0) {
       	  			description = audioItem.uri;
    	  		}
    	  	}
    	}

    	return getString(R.string.listening_to, description);
	}

    /**
     * Attaches a PlaylistAdapter on the first call and afterwards only swaps its playlist, then
     * restores the saved scroll position and carries out any auto-play that waited for the
     * playlist.
     */
    private void refreshList() {
   		if(recyclerView == null) {
   			return;
   		}

   		if(recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio102655));
  		}
   		else {
   			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
   			if(adapter != null) {
   				adapter.setPlaylist(playlist);
   			}
   		}

  	  	restoreListPosition();

  	  	if(playlist != null && audioService != null) {
  			if(autoPlayTrack >= 0) {
    			// Make sure the playlist has been updated
    			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
 	    		// && binds tighter than ||, so this reads stopped, or paused on a different
 	    		// playlist. Example: paused on this same playlist, the track is not restarted and
 	    		// the request is still dropped.
 	    		if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
 	    			playTrack(autoPlayTrack);
 	    		}
	    		autoPlayTrack = -1;
  			}
  			else if(!autoPlayPending) {
  				// Nothing pending: return before autoPlayPending is touched.
  				return;
  			}
 			else {
 				// Make sure the playlist has been updated
 				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
 				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
 					playTrack(0);
 				}
 			}
  			autoPlayPending = false;
  	   	}
    }

	/**
	 * True when the service exists and holds a playlist that isSamePlaylist matches with this
	 * screen's; it says nothing about whether audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
	   	if(audioService != null) {
			if(playlist != null) {
		   	   	Playlist audioPlaylist = audioService.getPlaylist();
				if(playlist.isSamePlaylist(audioPlaylist)) {
   		   	            playing = true;
   		    	} 
			}
	   	}

	   	return playing;
	}

	static private String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Before Android M there is no write-settings permission to check, so writing is treated as
     * allowed.
     */
    private  boolean canWriteSettings() {
    	boolean canWrite = true;
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    		canWrite = android.provider.Settings.System.canWrite(this);
    	}

    	return canWrite;
    }

	// Checks whether the cached file with the given name exists on storage
	private boolean isCachedFileAvailable(String fileName) {
		// False when the cache service is not connected or the name is null or empty; otherwise
		// the service maps the name to a path that is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.EltaLio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to player broadcasts only while the service holds this screen's playlist; broadcasts
	 * about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean samePlaylist = isPlayingThisPlaylist();

			if(!samePlaylist) {
				return;
			}

			if("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
		    	String state = intent.getStringExtra("com.EltaLio.extra.STATE");
		    	intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
		    	// The STATE extra must name an AudioService.PlayerState constant; Enum.valueOf
		    	// throws for any other value.
		    	switch(AudioService.PlayerState.valueOf(state)) {
			    	// Preparing shows the Pause button early and resets the bar and time, since a
			    	// new track is about to start from zero.
			    	case Preparing:
			    		if(audioService != null) {
			    			setTrackTitle(audioService.getNowPlayingText());
			    		}

			    		updatePlayPauseButtons(true);

		    			stopBlinking();

			    		if(seekBar != null) {
			    			seekBar.setProgress(0);
			    		}
			    		setCurrentTime("0:00");

		    	    	break;

		    	    // Stopped resets the bar and time and replaces a real title with empty text,
		    	    // leaving the no-track string in place.
		    	    case Stopped:
		    	    	if(seekBar == null) {
		    	    		seekBar = (SeekBar)findViewById(R.id.seekbar);
		    	    	}
		    	    	if(seekBar != null) {
		    	    		seekBar.setProgress(0);
		    	    	}
		    	    	setCurrentTime("0:00");

		    			// Make sure the action reads Play
		    	    	updatePlayPauseButtons(false);
		    	    	stopBlinking();

			    		if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
			    		}
			    		break;

			    	// Playing refreshes the whole playback UI, which also restarts
			    	// progressUpdater.
			    	case Playing: {
	    	    		updatePlaybackUi();

	    	    		// Set pause to visible and play to invisible
	    		    	updatePlayPauseButtons(true);
		    			stopBlinking();
			    	}
	    	    		break;

			    	case Paused:
	    	    		// Set play to visible and pause to invisible
	    		    	updatePlayPauseButtons(false);

	    				// Blink the current time to indicate we are paused
	    				if(blinker != null) {
	    					blinker.start();
	    				}
	    		    	break;
	    		    	default:
		    	}

		    	// Every state change redraws all rows so they reflect the new player state.
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
    		else if("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
        		// The bar follows a seek position only while it is attached; the time label is set
        		// from the same value.
        		if(seekBar != null) {
        			int newPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(newPosition);
               		setCurrentTime(TimeFormatter.format(newPosition));
        		}
        	}
    		else if("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no-track string; while the player is stopped, a real
				// title already on screen is replaced by empty text instead, matching the Stopped
				// handling.
				String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
              	if(nowPlayingText == null || nowPlayingText.length() == 0) {
              		nowPlayingText = getString(R.string.no_track);
              	}
               	else if(audioService != null) {
               		if(audioService.getState() == AudioService.PlayerState.Stopped) {
               			if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
               				nowPlayingText = "";
               			}
               		}
               	}
               	setTrackTitle(nowPlayingText);
        	}
        	else if("com.EltaLio.broadcast.ERROR".equals(action)) {
				// Errors replace the title; a broadcast without a message is ignored.
				String message = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
        	}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 is the
		// progress dialog, and preparing it starts the fetch for pendingItem.
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case 2: {
	           	// Skipped when the info is no longer to be shown or onCreateDialog has not yet
	           	// inflated the dialog's view.
	           	if(!showingTrackInfo || trackInfoView == null) {
	        		break;
	        	}

	        	TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if(titleText != null) {
	            	// An empty or missing title falls back to the no-title string; each section
	            	// below, artist, album, year, stream status and description, is hidden with
	            	// its heading and separator when its text is empty.
	            	titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
	        	}

	            View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
	            View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            	if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
            		if(artistLabel != null) {
            			artistLabel.setVisibility(View.VISIBLE);
            		}
            		if(artistSeparator != null) {
            			artistSeparator.setVisibility(View.VISIBLE);
            		}
            		if(artistText != null) {
            			artistText.setText(trackInfoArtist);
            			artistText.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if(artistLabel != null) {
            			artistLabel.setVisibility(View.GONE);
            		}
            		if(artistSeparator != null) {
            			artistSeparator.setVisibility(View.GONE);
            		}
            		if(artistText != null) {
            			artistText.setVisibility(View.GONE);
            		}
            	}

	            View albumLabel = trackInfoView.findViewById(R.id.album_heading);
	            View albumSeparator = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            	if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            		if(albumLabel != null) {
            			albumLabel.setVisibility(View.VISIBLE);
            		}
            		if(albumSeparator != null) {
            			albumSeparator.setVisibility(View.VISIBLE);
            		}
            		if(albumText != null) {
            			albumText.setText(trackInfoAlbum);
            			albumText.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if(albumLabel != null) {
            			albumLabel.setVisibility(View.GONE);
            		}
            		if(albumSeparator != null) {
            			albumSeparator.setVisibility(View.GONE);
            		}
            		if(albumText != null) {
            			albumText.setVisibility(View.GONE);
            		}
            	}

	            View yearLabel = trackInfoView.findViewById(R.id.year_heading);
	            View yearSeparator = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            	if(trackInfoYear != null && trackInfoYear.length() > 0) {
            		if(yearLabel != null) {
            			yearLabel.setVisibility(View.VISIBLE);
            		}
            		if(yearSeparator != null) {
            			yearSeparator.setVisibility(View.VISIBLE);
            		}
            		if(yearText != null) {
            			yearText.setText(trackInfoYear);
            			yearText.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if(yearLabel != null) {
            			yearLabel.setVisibility(View.GONE);
            		}
            		if(yearSeparator != null) {
            			yearSeparator.setVisibility(View.GONE);
            		}
            		if(yearText != null) {
            			yearText.setVisibility(View.GONE);
            		}
            	}

	            View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            	if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            		if(shoutcastLabel != null) {
            			shoutcastLabel.setVisibility(View.VISIBLE);
            		}
            		if(shoutcastSeparator != null) {
            			shoutcastSeparator.setVisibility(View.VISIBLE);
            		}
            		if(shoutcastText != null) {
            			shoutcastText.setText(trackInfoShoutcast);
            			shoutcastText.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if(shoutcastLabel != null) {
            			shoutcastLabel.setVisibility(View.GONE);
            		}
            		if(shoutcastSeparator != null) {
            			shoutcastSeparator.setVisibility(View.GONE);
            		}
            		if(shoutcastText != null) {
            			shoutcastText.setVisibility(View.GONE);
            		}
            	}

	            View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
	            TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
            	if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
            		if(descriptionLabel != null) {
            			descriptionLabel.setVisibility(View.VISIBLE);
            		}
            		if(descriptionSeparator != null) {
            			descriptionSeparator.setVisibility(View.VISIBLE);
            		}
            		if(description != null) {
    		            description.setText(trackInfoDescription);
    		            description.setVisibility(View.VISIBLE);
    		            // The scroll is posted so it runs after layout, when the restored offset
    		            // can apply to measured content.
    		            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    		            if(scrollView != null) {
    		            	scrollView.post(new Runnable() {
    		            		@Override
    		            		public final void run() {
    		            			scrollView.scrollTo(0, trackInfoScrollY);
    		            		}
    		            	});
    		            }
            		}
            	}
        	    else {
            		if(descriptionLabel != null) {
            			descriptionLabel.setVisibility(View.GONE);
            		}
            		if(descriptionSeparator != null) {
            			descriptionSeparator.setVisibility(View.GONE);
            		}
            		if(description != null) {
            			description.setVisibility(View.GONE);
            		}
            	}
			}
			break;

			case 3: {
				// Without an item there is nothing to fetch; the dialog is removed through a
				// posted runnable rather than from inside its own prepare callback.
				if(pendingItem == null) {
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
					return;
				}

				// Three sources: a live stream's info is downloaded from its URI, a packaged asset
				// is read through a file descriptor, and anything else goes to StreamInfoTask by
				// URI.
				if(pendingItem.type.isLiveStream()) {
					// If this is a new url, get the file from the server
					// Otherwise, show the existing track info
					if(hasNewErrorPage(pendingItem.uri)) {
						final AudioItem item = pendingItem;
						TrackInfoListener progressHandler = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// For a live stream a null result counts as closed: the dialog
								// then shows the item's own fields without stream statistics.
								boolean closed = info == null;
								Object errorResource = null;
								pendingTask = null;
								pendingItem = null;

								if(closed) {
									showTrackInfo(item, null);
									if(handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
											}
										});
									}
								}
								else if(errorResource != null) {
									if(errorResource instanceof Integer) {
										final Integer errorId = (Integer)errorResource;
										setTrackTitle(getString(errorId));
										if(handler != null) {
											handler.postDelayed(new Runnable() {
												@Override
												public final void run() {
													removeDialog(3);
													Toast.makeText(Audio102655.this, getString(errorId.intValue()), Toast.LENGTH_LONG).show();
												}
											}, 3000);
										}
									}
									else {
										final String errorString = (String)errorResource;
										setTrackTitle(errorString);
										if(handler != null) {
											handler.postDelayed(new Runnable() {
												@Override
												public final void run() {
													removeDialog(3);
													Toast.makeText(Audio102655.this, errorString, Toast.LENGTH_LONG).show();
												}
											}, 3000);
										}
									}
								}
								else {
									// A result is shown through showTrackInfo, and the progress
									// dialog is removed.
									TrackMetadata metadata = info;
									showTrackInfo(item, metadata);
									if(handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
											}
										});
									}
								}
							}
						};

						// The item is stored again so it is saved with the instance state while
						// the download runs.
						pendingItem = item;
						Downloader task = new Downloader(progressHandler);
						pendingTask = task;
						task.execute(item.uri);
					}
					else {
						// An unchanged URI skips the download; TrackMetadata.empty makes
						// showTrackInfo show only the item's own fields.
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
			    }
			    else if(pendingItem.isAsset()) {
					// Show track information
					final AudioItem item = pendingItem;
					TrackInfoListener progressHandler = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null result maps to the unable_to_get_track_info string, which
							// becomes the title at once; after 3000 ms the progress dialog closes
							// and a toast repeats the message.
							Object errorResource = info != null ? null : R.string.unable_to_get_track_info;
							pendingTask = null;
							pendingItem = null;
							if(errorResource != null) {
								if(errorResource instanceof Integer) {
									final Integer errorId = (Integer)errorResource;
									setTrackTitle(getString(errorId));
									if(handler != null) {
										handler.postDelayed(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
												Toast.makeText(Audio102655.this, getString(errorId.intValue()), Toast.LENGTH_LONG).show();
											}
										}, 3000);
									}
								}
								else {
									final String errorString = (String)errorResource;
									setTrackTitle(errorString);
									if(handler != null) {
										handler.postDelayed(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
												Toast.makeText(Audio102655.this, errorString, Toast.LENGTH_LONG).show();
											}
										}, 3000);
									}
								}
							}
							else {
								TrackMetadata metadata = info;
								showTrackInfo(item, metadata);
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						}
					};

					pendingItem = item;
					AssetInfoTask task = new AssetInfoTask(progressHandler);
					pendingTask = task;

					try {
						String filePath = item.uri;
						// Prefix the playlist folder when one is set
						String playlistFolder = (playlist != null) ? playlist.folder : null;
						if(playlistFolder != null && !"".equals(playlistFolder)) {
							// Example: folder music and URI a.mp3 open the asset music/a.mp3.
							filePath = playlistFolder + "/" + filePath;
						}

						AssetFileDescriptor fd = getAssets().openFd(filePath);
						task.execute(new AssetFileDescriptor[]{fd});
					}
					catch(IOException e) {
						// If the asset cannot be opened, the request is dropped and the progress
						// dialog closed without an error message.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;

						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
					}
				}
				else {
					// Show track information
					final AudioItem item = pendingItem;
					TrackInfoListener progressHandler = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							Object errorResource = info != null ? null : R.string.unable_to_get_track_info;
							pendingTask = null;
							pendingItem = null;
							if(errorResource != null) {
								if(errorResource instanceof Integer) {
									final Integer errorId = (Integer)errorResource;
									setTrackTitle(getString(errorId));
									if(handler != null) {
										handler.postDelayed(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
												Toast.makeText(Audio102655.this, getString(errorId.intValue()), Toast.LENGTH_LONG).show();
											}
										}, 3000);
									}
								}
								else {
									final String errorString = (String)errorResource;
									setTrackTitle(errorString);
									if(handler != null) {
										handler.postDelayed(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
												Toast.makeText(Audio102655.this, errorString, Toast.LENGTH_LONG).show();
											}
										}, 3000);
									}
								}
							}
							else {
								TrackMetadata metadata = info;
								showTrackInfo(item, metadata);
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						}
					};

					pendingItem = item;
					// Items that are neither live streams nor assets are fetched by StreamInfoTask
					// from their URI.
					StreamInfoTask task = new StreamInfoTask(progressHandler);
					pendingTask = task;
					task.execute(new String[]{item.uri});
				}
			}
			break;
		}
	}

	/**
	 * Builds the info dialog text on the UI thread: removes the progress dialog, fills the
	 * trackInfo fields and shows dialog 2. Metadata other than the shared empty instance adds the
	 * song title and five status lines; artist, album and year are always cleared here.
	 */
	private void showTrackInfo(final AudioItem originalItem, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Compares by reference with the shared empty instance, so only that exact
					// object counts as no metadata.
					if(metadata != null && metadata != TrackMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						// Example: item title Station with song title Song gives Station, a blank
						// line, then Song; an empty song title leaves Station alone.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? originalItem.title + eol + eol + metadata.getSongTitle() : originalItem.title;

						// A non-zero status reads as online; the lines then list current and
						// unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = originalItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = originalItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

		        	hasNewErrorPage(originalItem.uri);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 were passed as request codes by setSoundWithPermission and map to
        // ringtone, notification and alarm; a grant sets that sound for pendingTrackIndex. Other
        // codes go to the base class, and the pending request is cleared in every case afterwards.
        switch(requestCode) {
	        case 1: {
	            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
	        } break;

	        case 2: {
	            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
	        } break;

	        case 3: {
	            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
	        } break;

       		default: {
       			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
       		} break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * Remembers the request, then asks the user to confirm opening the system write-settings
	 * screen for this package; OK starts it with request code 50, which onActivityResult handles,
	 * while Cancel, dismissal or any other button forget the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemId;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch(button) {
					case DialogInterface.BUTTON_NEGATIVE: {
				        pendingRequestCode = -1;
				        pendingTrackIndex = -1;
					}
					break;

					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.EltaLio"));
						startActivityForResult(intent, 50);
					}
					break;

					default: {
				        pendingRequestCode = -1;
				        pendingTrackIndex = -1;
					}
					break;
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
	 * OK and Cancel share okListener, which tells them apart by the button constant; a back-press
	 * dismissal goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
			new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, okListener)
					.setNegativeButton(android.R.string.cancel, okListener)
					.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted permission moves on to the storage
		// permission step with the remembered code and index; otherwise the request is forgotten.
		// Other request codes reach only the base class.
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
    				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
    					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
    				}
				}
				else {
			        pendingRequestCode = -1;
			        pendingTrackIndex = -1;
				}
				break;

		}

        super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info alert; its view is inflated into trackInfoView for
        // onPrepareDialog to fill, and both OK and cancel clear showingTrackInfo. Dialog 3 is an
        // indeterminate progress dialog whose cancellation stops the running fetch and removes the
        // dialog so it is rebuilt next time.
        Dialog dialog = null;
        Dialog.OnCancelListener cancelListener = null;

        switch(id) {
        case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        	}
        	break;

        case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
			    dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio102655.this.removeDialog(3);
						}
					}
				};

				progressDialog.setOnCancelListener(cancelListener);
        	}
        	break;

        default: {
            dialog = super.onCreateDialog(id);
        }
        break;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Determine which shuffle options to show
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if(shuffleModeMenu != null) {
            	Playlist.ShuffleMode mode = getShuffleMode();
            	// Checks the entry matching the current mode; any mode other than SEQUENTIAL
            	// checks the on entry.
            	MenuItem menuItem = shuffleModeMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            	if(menuItem != null) {
            		menuItem.setChecked(true);
            	}
            }
        }

        // Determine which repeat options to show
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if(repeatModeMenu != null) {
            	int id = R.id.repeat_mode_off;
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	switch(repeatMode) {
            		// default falls through to OFF, so an unknown mode checks the off entry.
            		default:
            		case OFF:
            			id = R.id.repeat_mode_off;
            			break;

            		case ALL_TRACKS:
            			id = R.id.repeat_mode_all;
            			break;

            		case ONE_TRACK:
            			id = R.id.repeat_mode_single;
            			break;
            	}
            	MenuItem menuItem = repeatModeMenu.findItem(id);
            	if(menuItem != null) {
            		menuItem.setChecked(true);
            	}
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	// Item ids are playlist positions and group ids select the action: 1 to 3 set a sound, 4
    	// shares, 6 opens track info, and 11 to 19 drive playback and the cache. An id of -1 is
    	// not a row and goes to the base class.
    	int itemId = item.getItemId();
    	if(itemId == -1) {
    		return super.onContextItemSelected(item);
    	}

	  	switch(item.getGroupId()) {
	  	case 1:
	  		// Sound actions work only when enabled. With write-settings permission they go
	  		// straight to the storage permission step, otherwise the user is first sent to grant
	  		// it.
	  		if(ringtoneEnabled) {
	  			if(canWriteSettings()) {
  					setSoundWithPermission(1, itemId);
  				}
  				else {
  					requestWriteSettingsPermission(1, itemId);
  				}
	  		}
	  		break;

	  	case 2:
	  		if(notificationEnabled) {
	  			if(canWriteSettings()) {
  					setSoundWithPermission(2, itemId);
  				}
  				else {
  					requestWriteSettingsPermission(2, itemId);
  				}
	  		}
	  		break;

	  	case 3:
	  		if(alarmEnabled) {
	  			if(canWriteSettings()) {
  					setSoundWithPermission(3, itemId);
  				}
  				else {
  					requestWriteSettingsPermission(3, itemId);
  				}
	  		}
	  		break;

	  	case 4:
	  		// Shares the row's description, with the app name as fallback when it is empty.
	  		if(shareEnabled) {
	  			Intent shareIntent = null;
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						String description = describeItem(audioItem);
			    		if(description.length() == 0) {
				    	  	description = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
			    		}

			    		shareIntent = new Intent();
			    		shareIntent.setAction(Intent.ACTION_SEND);
			    		shareIntent.setType("text/plain");
			    		shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(shareIntent != null) {
					this.startActivity(shareIntent);
				}
	  		}
			break;

	  	case 6: {
	  		if(playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
		  		if(audioItem != null) {
					// Stores the item before showing dialog 3, whose onPrepareDialog starts the
					// fetch for it.
					pendingItem = audioItem;
	        		showDialog(3);
				}
	  		}
	  	}
	  	break;

	  	case 11: {
	  		if(playlist != null) {
	  			AudioItem audioItem = playlist.getItem(itemId);
	  	  		if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	  	  			// Downloads the track and plays it when done. The play action is wrapped in a
	  	  			// PendingIntent with a fresh IdGenerator request code, since PendingIntents
	  	  			// with the same code and equal intents are reused instead of created anew. A
	  	  			// nested PendingIntent for the manager's load intent travels with the playlist
	  	  			// id.
	  	  			int requestCode = IdGenerator.next();
  	  	  			Playlist currentPlaylist = playlist;
	  	  			// Set up the play intent
	  	  	    	String title = audioItem.title;
	  	  			Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class);
	  	  			playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", itemId);
	  	  			playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
	  	  			if(currentPlaylist != null) {
	  	  				playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", currentPlaylist.id);
	  	  			}
	  	  			playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102655_PlaylistManager.getActionPrefix());
			    	if(title != null && !title.isEmpty()) {
			    		playIntent.putExtra("com.EltaLio.extra.TITLE", title);
			    	}

  	  				// Set up the manager load intent
  		    		Intent loadIntent = Audio102655_PlaylistManager.createLoadIntent(this, "Audio102655_playlist.json");
  					playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

	  	  			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if(pendingIntent != null) {
			  	  		// Download and trigger the play intent on completion
						if(audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else {
							Intent cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    	cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
					    	cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
					    	cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", pendingIntent);
					    	startService(cacheIntent);
						}
				  		getEventName();
				  		getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
	  	  		}
	  		}
	  	}
	  	break;

	  	case 12: {
	  		if(playlist != null) {
		  		AudioItem audioItem = playlist.getItem(itemId);
		  		if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	  		 		// Download without playback, either directly or by starting the cache service
	  		 		// with AUTOPLAY false.
	  		 		if(audioCacheService == null) {
	    	    	 	Intent cacheIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    	    	 	cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
	    	    	 	cacheIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
	    	    	 	startService(cacheIntent);
			  		}
			  		else {
	  		    	 	audioCacheService.downloadFile(audioItem.uri);
			  		}
				}
		  	}
	  	}
	  	break;

	  	// Cancelling needs the connected cache service; without it the request is ignored.
	  	case 13: {
	  		if(playlist != null) {
	  			if(audioCacheService != null) {
	  				AudioItem audioItem = playlist.getItem(itemId);
	  				if(audioItem != null) {
		  		        audioCacheService.cancelDownload(audioItem.uri);
	  				}
			  	}
			}
	  	}
	  	break;

	  	// Groups 14 and 15 both start the row's track.
	  	case 14: {
			playTrack(itemId);
	  		getEventName();
	  		getActivityTitleForAnalytics();
	  	}
	  	break;

	  	case 15: {
			playTrack(itemId);
	  		getEventName();
	  		getActivityTitleForAnalytics();
	  	}
	  	break;

	  	// Pause and stop act only when the row is the current track of the playlist the service
	  	// holds; other rows do nothing.
	  	case 16: {
			Intent intent = null;
			if(audioService != null && playlist != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(isSamePlaylist && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
  	    	    	audioService.setAutoPlay(false);
			    	intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
			}
			if(intent != null) {
		    	startService(intent);
			}
	  	}
	  	break;

	  	case 17: {
			Intent intent = null;
			if(audioService != null && playlist != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(isSamePlaylist && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
  	    	    	audioService.setAutoPlay(false);
			    	intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
			}
			if(intent != null) {
		    	startService(intent);
			}
	  	}
	  	break;

	  	// Restart: for the current track the service seeks to 0, and the cached size of the row's
	  	// URI is reset to 0 whenever the cache service is connected; the list redraws only when
	  	// something changed.
	  	case 18: {
			if(audioService != null && playlist != null) {
  	    	    boolean changed = false;
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(isSamePlaylist && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					audioService.seekTo(0);

					if(audioCacheService != null) {
						String fileName = playlist.getUri(itemId);
						audioCacheService.setItemSize(fileName, 0);
					}
					changed = true;
				}
				else if(audioCacheService != null) {
					String fileName = playlist.getUri(itemId);
					audioCacheService.setItemSize(fileName, 0);
					changed = true;
				}
				if(changed) {
	           		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	   				if(adapter != null) {
	   					adapter.notifyDataSetChanged();
	   				}
				}
			}
	  	}
	  	break;

	  	// Deletes the cached copy, through the connected service or by starting it with a DELETE
	  	// action.
	  	case 19: {
		  	if(playlist != null) {
	  			AudioItem audioItem = playlist.getItem(itemId);
	  			if(audioItem != null) {
  			 		if(audioCacheService == null) {
						Intent cacheIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    	    	 	cacheIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
	    	    	 	startService(cacheIntent);
  			 		}
  			 		else {
  	  		    	 	audioCacheService.deleteItem(audioItem.uri);
  			 		}
	  			}
		  	}
	  	}
	  	break;

	  	default:
	        	// Call the base class to handle any option items that it added
	    		return super.onContextItemSelected(item);
	  	}

   	    // Every group handled above reports the item as consumed, even when its action was
   	    // skipped.
   	    return true;
   }

	/**
	 * Reuses one Toast so a quick series of mode changes replaces the text in place instead of
	 * queuing several toasts; empty messages are ignored.
	 */
	private void showToast(String message) {
	   	if(message != null && message.length() > 0) {
	   		if(toast == null) {
	   			toast = Toast.makeText(this,  "",  Toast.LENGTH_SHORT);
	   		}

	   		if(toast != null) {
	   			toast.setText(message);
	   			toast.show();
	   		}
	   	}
   }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. A missing permission leads to a
     * rationale dialog or a direct request with requestCode as the Android request code, so
     * onRequestPermissionsResult receives 1, 2 or 3 and finishes the job. With the permission
     * already granted the sound is set at once and the request cleared.
     */
    private void setSoundWithPermission(int requestCode, int itemId) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = itemId;

   	    int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
   	    if(permissionResult != PackageManager.PERMISSION_GRANTED) {
   	    	if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
   	    		String message = getString(R.string.file_save_permission_request);
   	    		showConfirmDialog(message, new DialogInterface.OnClickListener() {
   	    			@Override
   	    			public void onClick(DialogInterface dialog, int button) {
   	    				switch(button) {
   	    					case DialogInterface.BUTTON_NEGATIVE: {
   		    			        pendingRequestCode = -1;
   		    	    	        pendingTrackIndex = -1;
   	    					}
   	    					break;

   	    					case DialogInterface.BUTTON_POSITIVE: {
   	    	    		   	    ActivityCompat.requestPermissions(Audio102655.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
   	    					}
   	    					break;

   	    					default: {
   		    			        pendingRequestCode = -1;
   		    	    	        pendingTrackIndex = -1;
   	    					}
   	    					break;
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
   	    	else {
	    	    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
   	    	}
    	}
   	    else {
   	    	switch(requestCode) {
    			case 1:
    	    		setRingtoneForItem(itemId, RingtoneManager.TYPE_RINGTONE);
    	    		break;

    			case 2:
    	    		setRingtoneForItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
    	    		break;

    			case 3:
    	    		setRingtoneForItem(itemId, RingtoneManager.TYPE_ALARM);
    	    		break;
   	    	}

   	   	    pendingRequestCode = -1;
   	   	    pendingTrackIndex = -1;
       	}
    }

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused with
	 * a message naming the sound type; a ringtone also needs telephony, notification and alarm
	 * sounds do not. The work is handed to SetRingtoneService with the item, the playlist folder
	 * and the type.
	 */
	private void setRingtoneForItem(int itemId, int type) {
   	       	if(isExternalStorageMounted()) {
   	       		if(playlist != null) {
   	       			AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
   	       			if(audioItem != null) {
   	       	       		if(audioItem.type.isLiveStream()) {
   	       					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
   	       				}
   	       		       	else if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
   	   	       				Intent intent = new Intent(this, SetRingtoneService.class);
   	   	       				intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", audioItem);
   	   	       				intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
   	   	       				intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type);
   	   	       				startService(intent);
   	       		       	}
   	       		       	else {
   	       		       		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
   	       		       	}
   	       			}
	   				else {
	   					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	   				}
   	       		}
   	       		else {
   	       			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   	       		}
   	       	}
   	       	else {
   	       		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
   	       	}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, and the callers here pass only the three handled constants.
	 */
	private String getRingtoneTypeName(int type) {
		int id = R.string.ringtone;
		switch(type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

  /**
   * Assumes telephony unless a TelephonyManager reports PHONE_TYPE_NONE, so a device without the
   * service counts as having it.
   */
  private boolean hasTelephony() {
   	boolean result = true;

   	TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
   	if(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
   		result = false;
   	}

   	return result;
   }

  	/**
  	 * Applies the manager's replies. LOADED and EXPANDED install the manager's current playlist
  	 * with this screen's saved modes, pass it to the service and refresh the list and icons;
  	 * NOT_LOADED falls back to an expansion; an ERROR with status ERROR_EXPANDING stops the
  	 * refresh progress.
  	 */
  	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// playlist; a service without a playlist also counts as the same.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio102655_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateAudioService runs before refreshList, so the list is attached with the
					// current index already copied from the service.
					updateAudioService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the loaded path saves here; the expand request already asked the
					// manager to save after expanding.
					savePlaylist();
					// A service that played the old version of this playlist, or had none, gets
					// the new object again with start position 0.
					if(samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update the playback UI
					updatePlaybackUi();

		    		if(audioService != null) {
	    				// Blink the current time if we are paused
	    				if(isPlayingThisPlaylist()) {
	    					if(audioService.getState() == AudioService.PlayerState.Paused) {
	    	    				if(blinker != null) {
	    	    					blinker.start();
	    	    				}
	    					}
	    				}
		    		}
				}
			}
			else if("com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if("com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio102655_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateAudioService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

	            // Runs even when no playlist was returned, so the progress icon stops on any
	            // EXPANDED reply.
	            stopRefreshProgress();
			}
			else if("com.EltaLio.Audio102655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Don't care
			}
			else if("com.EltaLio.Audio102655.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_EXPANDING:
				            stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives the service the new playlist while keeping its current track. If the service holds a
	 * playlist that differs from this screen's and is also a different playlist from the new one,
	 * nothing changes. Otherwise its current index is kept while it still points at the service's
	 * current item, else the item is searched in the new list by item, then by URI. Example: index
	 * -1 while playing X, with X at index 5 of the new list, makes 5 current.
	 */
	private void updateAudioService(Playlist newPlaylist) {
		if(audioService == null || newPlaylist == null) {
			return;
		}

		// Look for the current track in the playlist
		Playlist servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null) {
			Playlist.prepare();
			if(!servicePlaylist.isEqualTo(playlist)) {
				// If this is no longer the same playlist, don't update it
				if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int currentIndex = servicePlaylist.getCurrentIndex();
				if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						currentIndex = newPlaylist.indexOf(currentItem);
						if(currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						currentIndex = -1;
					}
				}
				if(newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The service's player state is copied whenever it already had a playlist.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Looks up the seek bar on every call, since onStop drops it. Without a service on this
	 * playlist every control is reset to the no-track state and the rows redrawn; otherwise the
	 * bar takes the track duration as its maximum, position and total time are shown, and
	 * progressUpdater is scheduled while playing.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// Make sure we have views and an audio manager
	   	if(seekBar == null) {
	   		return;
	   	}

	   	if(audioService == null || !isPlayingThisPlaylist()) {
	   		seekBar.setEnabled(false);
	   		seekBar.setProgress(0);
	   		updatePlayPauseButtons(false);
	   		setCurrentTime("0:00");
	   		setTotalTime("0:00");
	    	setTrackTitle(getString(R.string.no_track));
	    	stopBlinking();

	    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
	   		return;
	   	}

   		seekBar.setEnabled(true);

    	// Enable and update the seekbar
    	if(audioService.hasTrack()) {
	    	seekBar.setMax(audioService.getDuration());
	    	// The title is replaced by the service's now-playing text only when none is shown or
	    	// it is the no-track string, so a title set by a broadcast is kept.
	    	if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	    		String trackTitle = audioService.getNowPlayingText();

	    		setTrackTitle(trackTitle);
	    	}

	    	int currentPosition = audioService.getPosition();
	    	if(currentPosition != -1) {
	      	    seekBar.setProgress(currentPosition);
	      	    setCurrentTime(TimeFormatter.format(currentPosition));
	    	}
	    	else {
	      	    seekBar.setProgress(0);
	      	    setCurrentTime("0:00");
	    	}

	    	int totalDuration = audioService.getDuration();
	    	setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

	    	if(audioService.isPlaying()) {
	    		seekBar.postDelayed(progressUpdater, 1000);
	    	}
    	}
    	else {
	    	seekBar.setProgress(0);
    	}

	    // A new listener is installed on each call; user drags seek the service only while it
	    // holds this playlist, but the time label follows the drag whenever the service exists.
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					if(audioService != null) {
						if(isPlayingThisPlaylist()) {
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

		// Set play to visible and pause to invisible
	    updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Hands playlist to the manager through its static setter before starting the SAVE action
	 * naming Audio102655_playlist.json; the PLAYLIST_SAVED reply is not acted on.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.EltaLio.Audio102655.PlaylistManager.action.SAVE", null, this, Audio102655_PlaylistManager.class);
    	intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102655_playlist.json");
   		Audio102655_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}

	/**
	 * Acts only once the time label has been cached; then it stops the timer and forces the label
	 * visible.
	 */
	private void stopBlinking() {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands the refresh action view as a progress indicator; before the menu exists the request
	 * is recorded in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if(refreshMenuItem != null) {
	   		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	   		progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view when present and clears the deferred request in either case.
	 */
	private void stopRefreshProgress() {
		if(refreshMenuItem != null) {
	   		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Builds the row menu with the row position as item id and the group ids that
	 * onContextItemSelected dispatches on; an invalid position gets no entries, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add the ringtone menu item if we have telephony
			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
       	// Negative positions are ignored; otherwise the row's track starts.
       	if(position < 0) {
       		return;
       	}

       	this.playTrack(position);

		// Update the event name for analytics
	    getEventName();
	    getActivityTitleForAnalytics();
    }

    /**
     * Sets the local current index first, even when playback cannot start. The item comes from the
     * adapter, so nothing plays before refreshList attached one or while the service is missing.
     * If the service is not bound, the play intent is reused for bindService and the UI refreshes
     * on connection; otherwise it refreshes now.
     */
    private void playTrack(int position) {
		// Set the current track
    	if(playlist != null) {
    		playlist.setCurrentIndex(position);
    	}

    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
       	if(audioItem == null || audioService == null) {
       		return;
       	}

    	audioService.setPlaylist(playlist);
    	audioService.startPosition = 0;
    	audioService.setAutoPlay(false);

    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
    	startService(intent);

    	// Forces setTrackTitle to look the title view up again.
    	trackTitleView = null;

      	if(!serviceBound) {
    		serviceBinding = true;
    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	   	}
       	else {
       		updatePlaybackUi();
       	}
    }

	/**
	 * Reconciles the cache service's record for each playlist item with the files on storage and
	 * with the player's state, off the UI thread. The activity field must be set before execute.
	 * The loop stops early once cancelled, and onPostExecute redraws the list only when something
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio102655 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if(playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.isConnected();
				if(activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty is compared
					// instead, so no row counts as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						boolean isCurrent = audioItem.matches(currentItem);
						if(activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A record marked downloaded whose file is gone, or whose storage is
							// unavailable, is marked not downloaded.
							if(cacheItem.downloaded) {
								if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemDownloaded(url, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(url, true);
								}
								else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads start only with a network connection and for
							// downloadable, non-live items; a PLAYING or STREAMING record that is
							// not the service's current item is set to STOPPED.
							if(canDownload && state == CacheItem.CacheState.QUEUED) {
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's record mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED while paused; in any other state it is left as is.
						if(samePlaylist && isCurrent) {
							CacheItem.CacheState newState;
							if(activity.audioService.isPlaying()) {
								newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if(activity.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							}
							else {
								continue;
							}
							activity.audioCacheService.setItemStatus(url, newState);
							changed = true;
						}
					}
				}
				else {
					// Without a service only the downloaded flags are reconciled with storage;
					// playback states are left alone.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						if(activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if(cacheItem.downloaded) {
								if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemDownloaded(url, false);
							}
							else {
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(url, true);
								}
								else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task leaves the list untouched.
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
