/*
 * An Android screen that lists a playlist's tracks in a RecyclerView, with a control bar (play,
 * pause, previous, next, shuffle, repeat, seek bar, time labels), and drives a bound AudioService.
 * onCreate either builds the playlist straight from resource arrays or asks the playlist manager
 * service to load or expand it. When the manager is used, the result comes back as a local
 * broadcast to PlaylistManagerReceiver. onStart binds the audio service and registers the three
 * local receivers, and onStop undoes both. The receivers, the service connection and the click
 * handlers all share the playlist, audioService and cached view fields, and each refreshes the UI
 * through updatePlaybackUi and the adapter. Shuffle and repeat modes are kept in shared
 * preferences and take precedence over the playlist's own values. A long-press context menu
 * dispatches on its group id to ringtone, share, cache, track-info and playback actions.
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

public class Audio102658
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Handles the playlist manager's broadcasts. It adopts a loaded or expanded playlist while
	 * keeping the repeat and shuffle modes currently in force, falls back to expansion when
	 * nothing could be loaded, and stops the refresh spinner when an expansion finishes or fails.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because isSamePlaylist compares
				// against the old playlist. It is true when the service has no playlist or is on
				// this playlist's identity; in that case the service is pointed at the new
				// instance and restarts from position 0.
				boolean restartAudio = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are captured before the swap so the new playlist inherits the modes in
				// use now, not the ones it was stored with.
				Playlist.RepeatMode originalRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio102658_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// Writes the adopted playlist, now carrying the current modes, back to the
					// playlist file through the manager.
					savePlaylist();
					if (restartAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					// If the service is paused on this playlist, the current-time label resumes
					// blinking, just as the Paused state broadcast would make it.
					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}

					}

				}

				return;
			}

			// No stored playlist could be loaded, so it is rebuilt from the resource arrays; that
			// request later answers with PLAYLIST_EXPANDED or ERROR.
			if ("com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This is the same adoption as the loaded case, except that no save is issued
				// here: expandPlaylist already asks the manager to save after expanding. The
				// spinner stops whether or not a playlist came back.
				boolean restartAudio = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode originalRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio102658_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					if (restartAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

				}

				stopRefreshAnimation();

				return;
			}

			if ("com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}

			if ("com.EltaLio.Audio102658.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds an enum name, and PlaylistStatus.valueOf throws for a
				// name it does not know. Only ERROR_EXPANDING changes the UI, by stopping the
				// spinner that expandPlaylist started; other statuses are ignored.
				String statusString = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;

					}
				}

				return;
			}

		}

	}

	/**
	 * Mirrors the playback service's broadcasts into the control bar and the list. Every message
	 * is dropped unless the service is currently playing this activity's playlist.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				// Ignore messages from playlists other than the one this activity is for.
				return;
			}

			if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must hold a PlayerState name, because valueOf throws on null or
				// an unknown name. Each branch sets the buttons, the seek bar, the time label and
				// the blinking. After the switch, the adapter is redrawn so each row can show the
				// new state.
				String stateStr = intent.getStringExtra("com.EltaLio.extra.STATE");
				intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlayerState.valueOf(stateStr))
				{
				case Stopped:
					// seekBar is set to null in onStop, so it is looked up again here before being
					// reset.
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
					stopTimeBlink();

					// On stop the title is blanked, unless it already shows the "no track"
					// placeholder, which is left in place.
					if ((statusText != null) &&
						!statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;

				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				// Paused makes the current-time label blink. Every other state calls
				// stopTimeBlink, which leaves the label visible.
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

				// recyclerView is assigned in onCreate, before any receiver is registered in
				// onStart.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar's max, which
					// updatePlaybackUi sets from getDuration; a missing extra counts as 0. Nothing
					// happens until the seek bar has been looked up.
					int seekPosition = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

				return;
			}

			if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder. Non-empty text is blanked while
				// the service is stopped, unless the title already shows the placeholder; this
				// matches the title clearing done in the Stopped branch.
				if ((nowPlayingText == null) ||
					(nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) &&
					(statusText != null) &&
					!statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);

				return;
			}

			if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.EltaLio.broadcast.ERROR".equals(action))
			{
				// A service error message takes the place of the track title; a missing message
				// leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}

			}

		}

	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.EltaLio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}

			if ("com.EltaLio.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}

		}

	}

	/**
	 * True while the track-info dialog is up. showTrackInfo sets it, and the dialog's OK and
	 * cancel clear it. It is saved across restarts, where it makes onCreate load the playlist with
	 * a max age of 0.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the description in the track-info dialog. onSaveInstanceState captures it
	 * and onPrepareDialog reapplies it.
	 */
	int scrollY;
	private View trackInfoView;
	/**
	 * Track whose info is being fetched for the progress dialog. It is parcelled across restarts,
	 * and showTrackInfo, a cancel, a failed asset open or onDestroy clears it.
	 */
	AudioItem pendingItem;
	/**
	 * The running info-fetch task, kept so that cancelling the progress dialog or onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoLoader;
	/**
	 * Compared in isNewBadHtml: when a live stream's URI equals this value, the track-info dialog
	 * shows empty metadata without fetching. It is saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	private CacheSyncTask infoTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	private boolean retainingConfig;
	/**
	 * Set when the refresh spinner should run but the menu item does not exist yet;
	 * onCreateOptionsMenu starts the spinner once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the resource arrays describe a playlist that has to go through the manager
	 * service. It decides whether onCreate, onRestart and onStop load, expand or save through the
	 * manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. refreshList
	 * or the service connection consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is started on the next refreshList or service connection, and the flag is
	 * then cleared.
	 */
	private boolean playFirstPending;
	private int lastRotation = -1;

	private Playlist playlist;

	/**
	 * Set from the binder in audioConnection, and null until the service connects and again after
	 * onDestroy. Nearly every method checks it for null before use.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Views in this group are looked up lazily by their setters. onStop resets seekBar and
	 * trackTitleView to null, and so does playTrack for the title, forcing a fresh lookup.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int themeId = -1;
	/**
	 * Last text passed to setTrackTitle. Several branches compare it with the "no track" string to
	 * decide whether a new title may overwrite it.
	 */
	private String statusText;
	private CacheRequest pendingAd;
	private int toolbarColor;
	private static boolean firstLaunch = true;
	private static ParentReachability parentChecker = new ParentReachability();
	/**
	 * Remembers the REQUEST_* code and the track across the asynchronous permission dialogs and
	 * screens; -1 means no request is pending. Both fields are reset when a flow is declined,
	 * cancelled or finished.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours, used until applyColorTheme replaces them during onCreate.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and the unbind in onStop. bindRequested
	 * stops onStart and playTrack from issuing a second bindService while a bind is already
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/** Indicates whether "set as ringtone" option is enabled. */
	private boolean ringtoneAllowed = false;
	/** Indicates whether "set as notification sound" option is enabled. */
	private boolean notificationAllowed = false;
	/** Indicates whether "set as alarm sound" option is enabled. */
	private boolean alarmAllowed = false;
	/** Indicates whether a way to share the playlist is enabled. */
	private boolean shareAllowed = true;
	/** Indicates whether the share action is shown in the actionbar. */
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * On each tick it toggles the current-time label between visible and invisible, so a paused
	 * position blinks. blinkVisible holds the state the next tick will apply.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Compares playlist identity with isSamePlaylist rather than by reference, so a reloaded copy
	 * of the same playlist still counts as the one being played.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) &&
			(playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 on, changing system sounds requires the user to grant WRITE_SETTINGS on a system
	 * screen; earlier versions are treated as already granted.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			? Settings.System.canWrite(this)
			: true;
	}

	private boolean hasTelephony()
	{
		// Returns true when no TelephonyManager is available. It is false only for
		// PHONE_TYPE_NONE, which hides and refuses the ringtone option.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns false for a null or empty name or before the cache service is bound; otherwise it
	 * checks the disk at the path the cache service resolves.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The key defaults to "OFF", so the result is non-null whenever the preferences object exists.
	 * valueOf throws if the stored string is not a RepeatMode name. setRepeatMode writes this key.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null)
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	/**
	 * Resolution order: the saved preference, then the playlist, then the service, then
	 * SEQUENTIAL. Because the saved value defaults to SEQUENTIAL, the later fallbacks apply only
	 * when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode()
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
	 * Same resolution order as the shuffle mode, with OFF as the last resort.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode()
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

	/**
	 * A newColor of -1 means the toolbar theme's text colour is used; any other value is used as
	 * given. iconColor is the theme's secondary variant of the accent and marks the "off" state of
	 * the shuffle and repeat indicators, while the accent marks "on". With -1 and no toolbar
	 * theme, accentColor keeps its previous value.
	 */
	private void applyColorTheme(int newColor)
	{
		if (newColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				accentColor = primaryColor;
			}

		}
		else
		{
			accentColor = newColor;
		}

		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView watermarkView = (ImageView)findViewById(R.id.play);
		if (watermarkView != null)
		{
			watermarkView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		watermarkView = (ImageView)findViewById(R.id.pause);
		if (watermarkView != null)
		{
			watermarkView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}

		TextView trackTime = (TextView)findViewById(R.id.time_current);
		if (trackTime != null)
		{
			trackTime.setTextColor(accentColor);
		}

		watermarkView = (ImageView)findViewById(R.id.prev);
		if (watermarkView != null)
		{
			watermarkView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		watermarkView = (ImageView)findViewById(R.id.next);
		if (watermarkView != null)
		{
			watermarkView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		watermarkView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (watermarkView != null)
		{
			watermarkView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		watermarkView = (ImageView)findViewById(R.id.indicator_repeat);
		if (watermarkView != null)
		{
			watermarkView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTotalTime = (TextView)findViewById(R.id.time_total);
		if (trackTotalTime != null)
		{
			trackTotalTime.setTextColor(accentColor);
		}

	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file that holds the shuffle and repeat modes. The list position
		// instead goes to getPreferences, which belongs to this activity.
		return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null)
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	private void restoreListPosition()
	{
		// Reads the "listIndex" written by saveListPosition; with nothing stored, the list scrolls
		// to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}

		}

	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row. NO_POSITION, which occurs when no row is fully
			// visible, for example in an empty list, is stored as 0. The player state and current
			// index are saved alongside, and commit writes synchronously before onPause returns.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}

			}

		}

	}

	/**
	 * Expands the refresh item's action view as a spinner. If the menu item does not exist yet,
	 * startProgressWhenReady is set instead so that onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation()
	{
		boolean setStartProgress = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			setStartProgress = false;
		}

		startProgressWhenReady = setStartProgress;
	}

	private void stopRefreshAnimation()
	{
		if ((refreshMenuItem != null))
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Callback that receives fetched metadata. It clears infoLoader and pendingItem at once, so a
	 * later cancel no longer targets this fetch. The dialog work is posted to the handler, which
	 * was created with the activity and so runs on that thread. Artist, album and year are always
	 * cleared.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		infoLoader = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					// The TrackMetadata.empty() sentinel, compared by reference, means there is no
					// stream info. Example: title "Radio X" with song title "Song" gives "Radio
					// X", two line separators, then "Song".
					if ((metadata != null) && (metadata != TrackMetadata.empty()))
					{
						String newline = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0)
							? (item.title + newline + newline + metadata.getSongTitle())
							: item.title;
						// A non-zero status selects the "online" text. Listener counts, peak,
						// maximum and bitrate follow, one per line.
						String onlineInfo = getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);
						trackInfoShoutcast =
							onlineInfo + newline +
							getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + newline +
							getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + newline +
							getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}
					else
					{
						/**
						 * No SHOUTcast info. Don't show SHOUTcast.
						 */
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}

			});
		}

	}

	/**
	 * Hands newPlaylist to the service while keeping the playing track selected. It returns
	 * without changes when the service holds a different playlist, so another screen's playback is
	 * left alone. When the service has no playlist, the new one is simply installed.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService == null) || (newPlaylist == null))
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			if (!servicePlaylist.isEqualTo(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}

				// The service's own index is kept if it still points at the service's current
				// item; otherwise the item is searched in newPlaylist, by item first and then by
				// URI. Example: service index 3 holding a different item than the one playing,
				// with the playing item at 5 in newPlaylist, selects 5. An index that is not valid
				// is not applied.
				int trackIndex = servicePlaylist.getCurrentIndex();
				if ((trackIndex == -1) ||
					!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1)
						{
							trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}

					}
					else
					{
						trackIndex = -1;
					}

				}

				if (newPlaylist.isValidIndex(trackIndex))
				{
					newPlaylist.setCurrentIndex(trackIndex);
				}

			}

			// Copies the service's player state so the list rows reflect the real playback state.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call because onStop resets it. When the service is on
		// this playlist, the seek bar is enabled and filled from the service; otherwise the
		// controls are reset to placeholders and disabled.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) &&
				isPlayingThisPlaylist())
			{
				int maxProgress;
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					maxProgress = audioService.getDuration();
					seekBar.setMax(maxProgress);
					// The title is refreshed from the service only when the view has not been
					// found or shows the placeholder, so an error text or the text of a state
					// change is not overwritten.
					if ((trackTitleView == null) ||
						(statusText == null) ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// getPosition returns -1 when the position is unknown, which is shown as 0 and
					// "0:00"; the total time uses the same rule.
					int seekPosition = audioService.getPosition();
					String position;
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						position = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						position = "0:00";
					}

					setCurrentTime(position);

					int trackDuration = audioService.getDuration();
					String duration = ((trackDuration != -1))
						? TimeFormatter.format(trackDuration)
						: "0:00";
					setTotalTime(duration);
					if (audioService.isPlaying())
					{
						// Starts the one-second progressUpdater chain, which reposts itself while
						// the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// The fromUser check ignores the setProgress calls made by broadcasts and
						// progressUpdater, which would otherwise seek the service back to where it
						// already is. The service is seeked only when it is on this playlist,
						// while the time label follows the drag in either case.
						if ((fromUser) && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}

					}

				}

				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				/*
				 * Not the selected playlist.
				 */
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}

		}

	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while playing this playlist; in every case exactly one of
		// play and pause is visible.
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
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
	 * Asks the manager service to load the playlist file; the result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. Callers pass 86400000 ms, which is 24 hours, or 0 when track info was
	 * being shown before a restart.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		/**
		 * Need to load the playlist.
		 */
		Intent startPlaylistLoad = new Intent("com.EltaLio.Audio102658.PlaylistManager.action.LOAD",
			null, this, Audio102658_PlaylistManager.class);
		startPlaylistLoad.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102658_playlist.json");
		startPlaylistLoad.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(startPlaylistLoad);
	}

	private void savePlaylist()
	{
		Intent startPlaylistSave = new Intent("com.EltaLio.Audio102658.PlaylistManager.action.SAVE",
			null, this, Audio102658_PlaylistManager.class);
		startPlaylistSave.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102658_playlist.json");
		// The manager is handed the playlist instance through its static setter before the service
		// starts, because the SAVE intent carries only the file name.
		Audio102658_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startPlaylistSave);
	}

	private void stopTimeBlink()
	{
		// Does nothing until the time view has been found; otherwise it stops the blinking and
		// leaves the label visible.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	private void expandPlaylist()
	{
		// Seeds the manager with an empty playlist carrying the name, the current modes and the
		// owning class, then passes the resource ids of the track arrays. The answer comes back as
		// PLAYLIST_EXPANDED or ERROR, and the manager also saves to the file. The spinner starts
		// here and the receiver stops it.
		Intent startExpand = new Intent("com.EltaLio.Audio102658.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio102658_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio102658/playlist_122";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio102658_PlaylistManager.setCurrentPlaylist(builder.build());
		startExpand
			.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio102658_track_files)
			.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio102658_track_titles)
			.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio102658_track_descriptions)
			.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio102658_track_types)
			.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102658_playlist.json")
			.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startExpand);

		startRefreshAnimation();
	}

	private String getSoundTypeName(int ringtoneType)
	{
		int id;

		// Only the three RingtoneManager types are named; any other value throws
		// IllegalArgumentException.
		switch(ringtoneType)
		{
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);

		}

		return getString(id);
	}

	private void setAsSound(int trackNumber, int ringtoneType)
	{
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony (for ringtones only). Each failure shows a long toast and stops.
		// Otherwise SetRingtoneService does the work with the item, the playlist folder and the
		// type.
		if (!isStorageMounted())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (null == playlist)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = null;
		if (playlist.isValidIndex(trackNumber))
		{
			selectedItem = playlist.getItem(trackNumber);
		}

		if (selectedItem != null)
		{
			if (selectedItem.type.isLiveStream())
			{
				Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() &&
				(ringtoneType == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent setRingtone = new Intent(this, SetRingtoneService.class);
			setRingtone.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", selectedItem);
			setRingtone.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
			setRingtone.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(setRingtone);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
		}

	}

	private void requestSettingsPermission(final int ringtoneType, final int trackNumber)
	{
		// The type and track are stored before the system settings screen opens, so that
		// onActivityResult can resume the flow when the user comes back. Choosing Cancel or
		// dismissing the dialog clears both.
		pendingPermissionCode = ringtoneType;
		pendingPermissionTrack = trackNumber;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			/**
			 * Triggered when an action button is clicked on the dialog.
			 * @param dialog The dialog that was clicked.
			 * @param which The button that was clicked.
			 */
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case Dialog.BUTTON_POSITIVE:
					/**
					 * Launch the settings screen where
					 * the permission is granted to this app.
					 */
					Intent grantPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					grantPermissionIntent.setData(Uri.parse("package:com.EltaLio"));
					startActivityForResult(grantPermissionIntent, REQUEST_WRITE_SETTINGS);
					break;

				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
					break;

				}

			}

		}, new DialogInterface.OnCancelListener()
		{
			/**
			 * Called when the dialog has been cancelled.
			 * @param dialog The dialog that was cancelled.
			 */
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}

		}

		);
	}

	private void setSoundWithPermission(int ringtoneType, int trackNumber)
	{
		// The second permission gate: storage write. ringtoneType here is a REQUEST_* code (1 to
		// 3), not a RingtoneManager type; the switch maps it. With the permission granted, the
		// sound is set at once and the pending fields are cleared.
		pendingPermissionCode = ringtoneType;
		pendingPermissionTrack = trackNumber;
		int status = android.support.v4.content.ContextCompat
			.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (status == PackageManager.PERMISSION_GRANTED)
		{
			/**
			 * No need to ask for permission.
			 */
			switch (ringtoneType)
			{
			case REQUEST_RINGTONE:
				setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;

			}

			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
			return;
		}

		/**
		 * Should we show an explanation?
		 */
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			/**
			 * Show an explanation to the user *asynchronously*.
			 * After the user
			 * sees the explanation, try again to request the permission.
			 */
			showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
			{
				/**
				 * Triggered when an action button is clicked on the dialog.
				 * @param dialog The dialog that was clicked.
				 * @param which The button that was clicked.
				 */
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case Dialog.BUTTON_POSITIVE:
						/**
						 * Launch the system dialog to grant the permission.
						 */
						ActivityCompat.requestPermissions(Audio102658.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							pendingPermissionCode);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
						break;

					}

				}

			}, new DialogInterface.OnCancelListener()
			{
				/**
				 * Called when the dialog has been cancelled.
				 * @param dialog The dialog that was cancelled.
				 */
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
				}

			}

			);
			return;
		}

		/**
		 * No explanation needed, we can request the permission.
		 */
		ActivityCompat.requestPermissions(this,
			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			ringtoneType);
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String message)
	{
		// One Toast is reused, so rapid mode toggles replace the message instead of queueing
		// several; null or empty messages are ignored.
		if ((message != null) && (message.length() > 0))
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

	private String describeNowPlaying(AudioItem item)
	{
		// Builds share text. Example: title "Song", artist "A", no album, year "1999", remote →
		// "Song (A, 1999) " followed by the URI. With no title, the URI alone is used; either
		// result is wrapped in the listening_to string.
		String nowPlaying = "";

		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				String details = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					details += " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
						{
							details += ", " + album;
						}

						if (hasYear)
						{
							details += ", " + year;
						}

					}
					else
					{
						if (hasAlbum)
						{
							details += album;
							if (hasYear)
							{
								details += ", " + year;
							}

						}
						else if (hasYear)
						{
							details += year;
						}

					}

					details += ")";
				}

				if (item.isRemote())
				{
					if (details.length() > 0)
					{
						details += " ";
					}

					details += item.uri;
				}

				nowPlaying = details;
			}
			else
			{
				String uriText = item.uri;
				if ((uriText != null) && (uriText.length() > 0))
				{
					nowPlaying = item.uri;
				}

			}

		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, so later comparisons and the saved
		// state still see the intended title.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}

	}

	private boolean isNewBadHtml(String newHtml)
	{
		// True for any non-null value that differs from lastBadHtml, including when lastBadHtml is
		// null.
		return (newHtml != null) && !newHtml.equals(lastBadHtml);
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}

	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}

	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and afterwards only given the new playlist, which keeps the
		// RecyclerView's adapter instance stable.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio102658));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}

		}

		restoreListPosition();

		// Pending auto-play runs only when the service is bound. A track starts only if the
		// service is stopped, or paused on a different playlist, so active playback is never
		// interrupted. autoPlayTrack is consumed whether or not it played.
		if ((playlist != null) &&
			(audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (playFirstPending == false)
			{
				return;
			}
			else
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}

			}

			playFirstPending = false;
		}

	}

	static private String getEventPrefix()
	{
		String appName = "Audio";
		String prefix = appName.toLowerCase();
		prefix += "_event";
		return prefix;
	}

	private void playTrack(int trackNumber)
	{
		// The index is set even without a service, so the row selection still moves. The item is
		// read from the adapter, whose rows follow its own playlist.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackNumber);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackNumber) : null;
		if ((item == null) || (audioService == null))
		{
			return;
		}

		// Gives the service this playlist from position 0 with auto-play off, then sends the play
		// action with TRACK_INDEX. If the service is not bound yet, it is bound with the same
		// intent and the UI refreshes once the connection is made.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		Intent startPlayback = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		startPlayback.putExtra("com.EltaLio.extra.TRACK_INDEX", trackNumber);
		startService(startPlayback);

		trackTitleView = null;

		if (!serviceBound)
		{
			bindRequested = true;
			bindService(startPlayback, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the user returns from the WRITE_SETTINGS screen, the permission is checked again;
		// if it was granted and a request is pending, the flow continues to the storage-permission
		// step.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionCode != -1) &&
					(pendingPermissionTrack != -1))
				{
					setSoundWithPermission(pendingPermissionCode, pendingPermissionTrack);
				}

			}
			else
			{
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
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
		{
			return;
		}

		// Dispatches on the view id. Play resumes the playlist's current index, or 0 without a
		// playlist. Previous and next go through the service when it plays this playlist;
		// otherwise they only move the local selection and redraw the list.
		int vid = v.getId();
		if (vid == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent startPlaying = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
					.putExtra("com.EltaLio.extra.TRACK_INDEX",
					(playlist != null)
					? playlist.getCurrentIndex() : 0)
					.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
				startService(startPlaying);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}

			return;
		}

		if (vid == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}

			return;
		}

		if (vid == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			return;
		}

		if (vid == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(skipIntent);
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

			return;
		}

		if (vid == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(skipIntent);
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

			return;
		}

		// Shuffle toggles between the two modes, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
		// OFF, each with a confirming toast.
		if (vid == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				break;

			case SHUFFLE:
			default:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			}

			return;
		}

		if (vid == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;

			}

			return;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu adds every entry with the track number as its item id and a
		// REQUEST_* constant as its group id; this method reverses that mapping. An id of -1 and
		// unknown groups go to super. Handled groups return true even when nothing was done.
		int trackNumber = item.getItemId();
		if (trackNumber == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
		case REQUEST_TRACKINFO:
		{
			// Only marks the item and shows the progress dialog; onPrepareDialog starts the fetch
			// for pendingItem.
			if (playlist == null)
			{
				break;
			}

			final AudioItem newPendingItem = playlist.getItem(trackNumber);
			if (newPendingItem != null)
			{
				pendingItem = newPendingItem;
				showDialog(DIALOG_PROGRESS);
			}

			break;
		}

		case REQUEST_RINGTONE:
			// The sound options pass two gates: WRITE_SETTINGS, then storage permission. A
			// disabled option consumes the event without doing anything.
			if (ringtoneAllowed == false)
			{
				return true;
			}

			if (canWriteSettings())
			{
				setSoundWithPermission(REQUEST_RINGTONE, trackNumber);
			}
			else
			{
				requestSettingsPermission(REQUEST_RINGTONE, trackNumber);
			}

			break;

		case REQUEST_NOTIFICATION:
			if (notificationAllowed == false)
			{
				return true;
			}

			if (canWriteSettings())
			{
				setSoundWithPermission(REQUEST_NOTIFICATION, trackNumber);
			}
			else
			{
				requestSettingsPermission(REQUEST_NOTIFICATION, trackNumber);
			}

			break;

		case REQUEST_ALARM:
			if (alarmAllowed == false)
			{
				return true;
			}

			if (canWriteSettings())
			{
				setSoundWithPermission(REQUEST_ALARM, trackNumber);
			}
			else
			{
				requestSettingsPermission(REQUEST_ALARM, trackNumber);
			}

			break;

		case REQUEST_SHARE:
		{
			if (shareAllowed == false)
			{
				return true;
			}

			Intent shareIntent = null;
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackNumber);
				if (selectedItem != null)
				{
					String nowPlaying = describeNowPlaying(selectedItem);
					if (nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.listening_to,
							ThemeResolver.getAppName(this, themeId));
					}

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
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

			break;
		}

		case REQUEST_PLAY_AND_CACHE:
		{
			// Download the track and start playing it afterwards
			if (playlist == null)
			{
				break;
			}

			AudioItem trackItem = playlist.getItem(trackNumber);
			if ((trackItem == null) ||
				!trackItem.isDownloadable() ||
				trackItem.type.isLiveStream())
			{
				break;
			}

			// Builds a PendingIntent that starts the service's PLAY action for this track and
			// carries the playlist id, the manager's action prefix, the title and a nested
			// PendingIntent that reloads the playlist file. Each PendingIntent gets its own
			// IdGenerator request code, because Android treats intents that differ only in extras
			// as the same PendingIntent.
			int requestCode = IdGenerator.next();

			Playlist workingPlaylist = playlist;
			String trackTitle = trackItem.title;
			Intent startServiceIntent = new Intent("com.EltaLio.audio.action.PLAY", null, this, AudioService.class)
				.putExtra("com.EltaLio.extra.TRACK_INDEX", trackNumber)
				.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			if (workingPlaylist != null)
			{
				startServiceIntent
					.putExtra("com.EltaLio.extra.PLAYLIST_ID", workingPlaylist.id);
			}

			startServiceIntent
				.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX",
					Audio102658_PlaylistManager.getActionPrefix());
			if ((trackTitle != null) && !trackTitle.isEmpty())
			{
				startServiceIntent
					.putExtra("com.EltaLio.extra.TITLE", trackTitle);
			}

			Intent self = Audio102658_PlaylistManager.createLoadIntent(this, "Audio102658_playlist.json");
			startServiceIntent
				.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), self, 0));

			PendingIntent startPlaying = PendingIntent.getService(this, requestCode,
				startServiceIntent, 0);
			if (startPlaying == null)
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
					Toast.LENGTH_LONG).show();
				break;
			}

			// The cache service runs startPlaying after the download. When it is not bound, the
			// same request goes out as a DOWNLOAD intent with AUTOPLAY set.
			if (cacheService != null)
			{
				cacheService.download(trackItem.uri, false, true, startPlaying);
			}
			else
			{
				Intent queueIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				queueIntent.putExtra("com.EltaLio.extra.FROM_URI", trackItem.uri);
				queueIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
				queueIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT", startPlaying);
				startService(queueIntent);
			}

			getEventPrefix();
			getActivityTitleForAnalytics();
			break;
		}

		case REQUEST_CACHE_QUEUE:
		{
			// Add the request to the queue
			if (playlist == null)
			{
				break;
			}

			AudioItem trackToQueue = playlist.getItem(trackNumber);
			if ((trackToQueue == null) ||
				!trackToQueue.isDownloadable() ||
				trackToQueue.type.isLiveStream())
			{
				break;
			}

			// Queues a download without auto-play, through the bound cache service when available
			// and otherwise through a DOWNLOAD intent.
			if (cacheService == null)
			{
				Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", trackToQueue.uri);
				downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
				startService(downloadIntent);
				break;
			}

			cacheService.downloadFile(trackToQueue.uri);
			break;
		}

		case REQUEST_CACHE_UNQUEUE:
		{
			// Remove the request from the queue
			if ((playlist == null) ||
				(cacheService == null))
			{
				break;
			}

			AudioItem trackToUnqueue = playlist.getItem(trackNumber);
			if (trackToUnqueue != null)
			{
				cacheService.cancelDownload(trackToUnqueue.uri);
			}

			break;
		}

		case REQUEST_PLAY:
		case REQUEST_PLAY_ITEM:
			playTrack(trackNumber);
			getEventPrefix();
			getActivityTitleForAnalytics();
			break;

		case REQUEST_PAUSE_ITEM:
		{
			if ((audioService == null) ||
				(playlist == null))
			{
				break;
			}

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
				!playlist.isCurrentIndex(trackNumber))
			{
				break;
			}

			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
			break;
		}

		case REQUEST_STOP_ITEM:
		{
			if ((audioService == null) ||
				(playlist == null))
			{
				break;
			}

			if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
				!playlist.isCurrentIndex(trackNumber))
			{
				break;
			}

			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
			break;
		}

		case REQUEST_STOP_AND_CLEAR_ITEM:
		{
			if ((audioService == null) ||
				(playlist == null))
			{
				break;
			}

			boolean changed = false;
			// For the current track, playback is rewound to 0. Either way, the stored playback
			// position for the track's URI is reset when the cache service is bound. The list is
			// redrawn only if something was reset.
			boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(trackNumber);
			if (isCurrentTrack)
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);
				if (cacheService != null)
				{
					cacheService.setPlaybackPosition(playlist.getUri(trackNumber), 0);
				}

				changed = true;
			}
			else if (cacheService != null)
			{
				cacheService.setPlaybackPosition(playlist.getUri(trackNumber), 0);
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

			break;
		}

		case REQUEST_CACHE_DELETE:
		{
			if (playlist == null)
			{
				break;
			}

			AudioItem selectedItem = playlist.getItem(trackNumber);
			if (selectedItem == null)
			{
				break;
			}

			// Deletes through the bound cache service, or falls back to a DELETE intent.
			if (cacheService != null)
			{
				cacheService.deleteItem(selectedItem.uri);
				break;
			}

			Intent deleteIntent = new Intent("com.EltaLio.AudioCache.action.DELETE", null,
				getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.EltaLio.extra.FROM_URI", selectedItem.uri);
			startService(deleteIntent);
			break;
		}

		default:
			return super.onContextItemSelected(item);

		}

		return true;
	}

	/**
	 * The REQUEST_* values serve both as context-menu group ids and, for 1 to 3, as permission
	 * request codes, so they must stay distinct. The DIALOG_* ids belong to the separate
	 * showDialog namespace.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_SHARE = 4;
	private static final int REQUEST_TRACKINFO = 6;

	private static final int REQUEST_PLAY_AND_CACHE = 11;
	private static final int REQUEST_CACHE_QUEUE = 12;
	private static final int REQUEST_CACHE_UNQUEUE = 13;
	private static final int REQUEST_PLAY = 14;
	private static final int REQUEST_PLAY_ITEM = 15;
	private static final int REQUEST_PAUSE_ITEM = 16;
	private static final int REQUEST_STOP_ITEM = 17;
	private static final int REQUEST_STOP_AND_CLEAR_ITEM = 18;
	private static final int REQUEST_CACHE_DELETE = 19;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Polls the service once a second while it plays and stops rescheduling once playback stops.
	 * It also stops when onStop has cleared the seek bar.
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
					int seekPosition = audioService.getPosition();
					String position;
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						position = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(seekPosition);
						position = "0:00";
					}

					setCurrentTime(position);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				}
				else
				{
					return;
				}

			}

		}

	};

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Applies the mode to this screen's playlist and to the service's playlist separately. The
		// service's copy is reshuffled only if its order differs from the local, already shuffled
		// one. The mode is saved under "PLAYLIST_MODE". Menu callers pass null, so no toast is
		// shown.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}

		}

		Playlist servicePlaylist = ((audioService != null))
			? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist == null)
				? true
				: !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}

		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}

		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}

	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The service receives the mode directly, the local playlist is updated, and the value is
		// saved under "REPEAT_MODE" for getEffectiveRepeatMode.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}

		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}

	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int iconColor;

			// SEQUENTIAL resets the drawable and uses the secondary icon colour. SHUFFLE keeps the
			// current drawable and tints it with the accent.
			switch(shuffleMode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = this.iconColor;
				break;

			case SHUFFLE:
				iconColor = accentColor;
				break;

			default:
				shuffleButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = this.iconColor;
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;

			}

			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int iconColor;

			// OFF gets the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one
			// icon in the accent, and ALL_TRACKS the plain icon in the accent; the final filter
			// below sets that colour.
			switch(repeatMode)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				iconColor = this.iconColor;
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iconColor = accentColor;
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iconColor = accentColor;
				break;

			default:
				repeatButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				iconColor = this.iconColor;
				repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;

			}

			repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		}

	}

	@Override
	public final void onItemClick(int trackNumber)
	{
		// Negative row indexes are ignored; any other tap starts that track.
		if (trackNumber < 0)
		{
			return;
		}

		playTrack(trackNumber);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the context menu shown for a long-pressed track.
	 * @param menu The ContextMenu for the long-press
	 * @param trackNumber The track number (index) of the item to apply the action to.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackNumber)
	{
		// Item ids are the track number and group ids the REQUEST_* action, as
		// onContextItemSelected expects. Track info is offered only when the item exists, and the
		// ringtone option also requires telephony.
		if ((playlist != null) && playlist.isValidIndex(trackNumber))
		{
			AudioItem selectedItem = playlist.getItem(trackNumber);
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				menu.add(REQUEST_TRACKINFO, trackNumber, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(REQUEST_RINGTONE, trackNumber, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(REQUEST_NOTIFICATION, trackNumber, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(REQUEST_ALARM, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(REQUEST_SHARE, trackNumber, 0, R.string.audio_context_menu_share);
			}

		}

	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio102658_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager
			.getInstance(this);

		setToolbarTitle(R.string.Audio102658_activity_title);

		// The control bar is inflated once from the stub. NO_ID keeps the ids inside the inflated
		// layout instead of replacing the root's id.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View box = stub.inflate();
			if (box == null)
			{
				stub.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		/**
		 * You may set this to improve performance if your content size does not change
		 * the layout size of the RecyclerView
		 */
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = ThemeResolver.resolve(this);
		}

		// Set when track info was being shown or fetched before the restart.
		boolean trackInfoPending = false;

		// Restores the track-info and menu state saved in onSaveInstanceState. If info was being
		// shown or fetched, trackInfoPending later forces a fresh playlist load.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem =
				savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;
		// When the manager is idle, an expandable playlist is loaded from the file and arrives
		// later by broadcast, while a plain one is built from resources and shown at once. When
		// the manager is busy, only the flags and the spinner are restored, and the result arrives
		// through the receiver registered in onStart.
		if (Audio102658_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio102658_track_types,
					R.array.Audio102658_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				loadPlaylist((showingTrackInfo || trackInfoPending) ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio102658/playlist_122";
				builder = builder.fromResources(this, R.array.Audio102658_track_files,
					R.array.Audio102658_track_titles,
					R.array.Audio102658_track_descriptions,
					R.array.Audio102658_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}

		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio102658_track_types,
						R.array.Audio102658_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio102658_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}

		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Colours come from the toolbar theme for now; onToolbarSwatchReady may override them
		// later.
		applyColorTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch)
	{
		// -1 means no swatch was found. textSwatch is passed through, and -1 there makes
		// applyColorTheme use the theme colour.
		if (toolbarSwatch != -1)
		{
			toolbarColor = toolbarSwatch;
			LinearLayout box = (LinearLayout)findViewById(R.id.music_controls);
			if (box != null)
			{
				box.setBackgroundColor(toolbarColor);
			}

		}

		applyColorTheme(textSwatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// These are managed dialogs: onCreateDialog builds each id once, and onPrepareDialog runs
		// on every showDialog. removeDialog discards the cached instance so the next show builds
		// it again.
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater
				.inflate(R.layout.audio_track_info, null);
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

				}

				)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}

				}

				)
				.create();
			break;

		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so the next request rebuilds it
			// and onPrepareDialog starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoLoader != null)
					{
						infoLoader.cancel(true);
						infoLoader = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}

				}

			}

			);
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
		/*
		 * Get UI references
		 */
		super.onPrepareDialog(id, dialog);
		// The track-info branch fills each section, hiding its heading, divider and text when the
		// value is null or empty.
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (!showingTrackInfo)
			{
				return;
			}

			if (trackInfoView == null)
			{
				return;
			}

			/**
			 * Title.
			 */
			TextView titleText = (TextView)trackInfoView
				.findViewById(R.id.title_text);
			if (titleText != null)
			{
				titleText.setText((trackInfoTitle != null) &&
					(trackInfoTitle.length() > 0)
					? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			/**
			 * Artist title.
			 */
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView
				.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) &&
				(trackInfoArtist.length() > 0))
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

			/**
			 * Album title.
			 */
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView
				.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) &&
				(trackInfoAlbum.length() > 0))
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

			/**
			 * Year title.
			 */
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView
				.findViewById(R.id.year_text);
			if ((trackInfoYear != null) &&
				(trackInfoYear.length() > 0))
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

			/**
			 * Shoutcast title.
			 */
			View shoutcastHeading = trackInfoView
				.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView
				.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) &&
				(trackInfoShoutcast.length() > 0))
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

			/**
			 * Description.
			 */
			View descriptionHeading = trackInfoView
				.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
				.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView
				.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) &&
				(trackInfoDescription.length() > 0))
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
					final ScrollView scrollView = (ScrollView)trackInfoView
						.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the dialog's layout; scrolling
						// earlier would have no content height to scroll within.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, scrollY);
							}

						}

						);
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

			break;

		case DIALOG_PROGRESS:
			// Picks a fetcher by item kind. A live stream uses Downloader, unless its URI equals
			// lastBadHtml, in which case empty info is shown at once. An asset uses AssetInfoTask,
			// and anything else uses StreamInfoTask. Every result goes to showTrackInfo. With no
			// pending item, the dialog is dismissed.
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri) == false)
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
					else
					{

						pendingItem = item;
						TrackInfoListener info7Receiver = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo result)
							{
								showTrackInfo(item, result);
							}

						}

						;
						Downloader task = new Downloader(info7Receiver);
						infoLoader = task;
						task.execute(new String[]{item.uri});
					}

				}
				else
				{
					pendingItem = item;
					final TrackInfoListener assetInfo7Receiver = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo result)
						{
							showTrackInfo(item, result);
						}

					}

					;
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfo7Receiver);
						infoLoader = assetInfoTask;
						try
						{
							// The asset path is prefixed with the playlist folder when one is set;
							// for example, folder "music" and URI "a.mp3" open "music/a.mp3".
							String filename = item.uri;
							String audioFolder = (playlist != null) ? playlist.folder : null;
							if ((audioFolder != null) && !"".equals(audioFolder))
							{
								filename = audioFolder + "/" + filename;
							}

							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException ioe)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog is removed through the handler.
							ioe.printStackTrace();
							infoLoader = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS);
									}

								}

								);
							}

						}

					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(assetInfo7Receiver);
						infoLoader = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}

				}

			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS);
						}

					}

					);
				}

				return;
			}

			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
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

		// The refresh item is kept only when needRefreshAction is set. It is stored so the spinner
		// can be toggled, and a spinner that was requested before the menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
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
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			handled = true;
			break;

		// Saves the scroll position first, then re-expands; the refreshed list later restores that
		// position.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			String nowPlaying = "";
			// Uses the service's now-playing text when it has a track, appending the URI for
			// remote items; otherwise it describes the playlist's current item. The app name is
			// the last fallback.
			if ((audioService != null) &&
				audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) &&
					!trackTitle.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) &&
					currentItem.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += currentItem.uri;
				}

			}
			else if ((playlist != null) &&
				(playlist.getCurrentIndex() != -1))
			{
				AudioItem selectedItem = playlist.getCurrentItem();
				nowPlaying = describeNowPlaying(selectedItem);
			}

			if (nowPlaying.length() == 0)
			{
				nowPlaying = getString(R.string.listening_to,
					ThemeResolver.getAppName(this, themeId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);

			handled = true;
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

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;

		// The shuffle items leave handled false, so super also sees them after the mode is
		// applied.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		default:
			break;

		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				// Checks the radio entries that match the effective modes each time the menu
				// opens.
				int resId = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem modeItem = submenu.findItem(resId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}

			}

		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				int resId;

				switch (getEffectiveRepeatMode())
				{
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					resId = R.id.repeat_mode_off;
					break;

				}

				MenuItem modeItem = submenu.findItem(resId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}

			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
			// The request code is the REQUEST_* value used in setSoundWithPermission. An empty
			// grantResults array means the request was interrupted, which counts as a refusal. The
			// pending fields are cleared in every case.
			switch (requestCode)
			{
			case REQUEST_RINGTONE:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted, set the ringtone
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case REQUEST_NOTIFICATION:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted, set the notification sound
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case REQUEST_ALARM:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted, set the alarm sound
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			}

			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Persists the list position and player state each time the screen leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any info fetch and drops the service reference before the blink timer stops.
		if (infoLoader != null)
		{
			infoLoader.cancel(true);
			infoLoader = null;
		}

		pendingItem = null;

		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When the screen comes back from being stopped, it syncs with the manager again: EXPANDED
		// re-expands, and SAVED reloads with a 24-hour max age.
		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus status = Audio102658_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}

		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The keys mirror the ones onCreate reads. The dialog's scroll offset is captured only
		// while track info is showing.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				scrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}

		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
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

		// Binds with the START action unless a bind is already done or pending. Each receiver is
		// registered only if it is null; onStop unregisters it and sets it back to null, keeping
		// registrations paired.
		if (!serviceBound &&
			(bindRequested == false))
		{
			bindRequested = true;
			Intent start = new Intent("com.EltaLio.audio.action.START", null, this, AudioService.class);
			start.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
			bindService(start, audioConnection, BIND_AUTO_CREATE);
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
				broadcastManager
					.registerReceiver(audioServiceReceiver, filter);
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
				broadcastManager
					.registerReceiver(ringtoneReceiver, filter);
			}

		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.EltaLio.Audio102658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.EltaLio.Audio102658.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager
					.registerReceiver(playlistReceiver, filter);
			}

		}

		// Shows placeholders until the service connects and the connection refreshes the UI again.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved only when the manager is neither saving nor expanding,
		// so a save is not issued in the middle of another manager job.
		if (playlistExpandable)
		{
			if (!Audio102658_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}

		}

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next onStart looks the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with playback state, off
	 * the main thread. The activity field must be set before execute. doInBackground returns
	 * whether any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio102658 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean cachingOn = NetworkState.isStorageAvailable();
				boolean downloadingOn = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is AudioItem.empty(), so
					// no row matches and no row is given a playing state.
					AudioItem currentItem = (playingThis)
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{

						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String itemUri = item.uri;
						boolean equal = item.matches(currentItem);

						if (activity.cacheService.hasItem(itemUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);

							// A record marked downloaded whose file is missing, or whose storage
							// is unavailable, is unmarked. A record in the DOWNLOADED state but
							// not flagged is flagged if its file exists and reset to NONE
							// otherwise.
							if (cacheItem.downloaded)
							{
								boolean fileValid = cachingOn && activity.cachedFileExists(cacheItem.fileName);
								if (!fileValid)
								{
									activity.cacheService.setItemDownloaded(itemUri, false);
									changed = true;
								}

							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileValid = cachingOn && activity
									.cachedFileExists(cacheItem.fileName);
								if (fileValid)
								{
									activity.cacheService.setItemDownloaded(itemUri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// A queued item starts downloading when the network is up. A row still
							// marked PLAYING or STREAMING that is no longer the current item
							// becomes STOPPED.
							if (downloadingOn && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadFile(item.uri);
								}

							}
							else if ((state == CacheItem.CacheState.PLAYING) ||
								(state == CacheItem.CacheState.STREAMING))
							{
								if (!playingThis ||
									!equal)
								{
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}

							}

						}

						if (!playingThis ||
							!equal)
						{
							continue;
						}

						// The current item is marked STREAMING or PLAYING, or PAUSED, to match the
						// service.
						if (activity.audioService.isPlaying())
						{
							activity.cacheService.setItemStatus(itemUri, (activity.audioService.isStreaming())
								? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							changed = true;
							continue;
						}

						if (activity.audioService.isPaused())
						{
							activity.cacheService.setItemStatus(itemUri,
								CacheItem.CacheState.PAUSED);
							changed = true;
							continue;
						}

					}

				}
				else
				{
					// Without the audio service, only the file checks run; playback states are
					// left untouched.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String itemUri = item.uri;
						if (activity.cacheService.hasItem(itemUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);

							if (cacheItem.downloaded)
							{
								boolean fileValid = cachingOn && activity.cachedFileExists(cacheItem.fileName);
								if (!fileValid)
								{
									activity.cacheService.setItemDownloaded(itemUri, false);
									changed = true;
								}

							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cachingOn && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.cacheService.setItemDownloaded(itemUri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

						}

					}

				}

			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			if (isCancelled() || !changed)
			{
				return;
			}

		    if (activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}

		}

	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Stores the service and refreshes the UI, resuming the blink if the service is paused
			// on this playlist.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) &&
				isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}

				}

			}

			if ((playlist != null) &&
				(audioService != null))
			{
				// When the service already holds this playlist with at least one track, the screen
				// adopts the service's instance so both share one object. Otherwise the service is
				// given the screen's playlist.
				Playlist workingPlaylist = audioService.getPlaylist();
				if ((workingPlaylist != null) &&
					(workingPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(workingPlaylist))
					{
						playlist = workingPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(workingPlaylist);
						}

					}

				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Pending auto-play uses the same stopped or paused-elsewhere rule as refreshList.
				// playFirstPending starts track 0 without that check.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}

			}

			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Stores the cache service from the binder, then calls selectFile and mergeAndDelete,
			// in that order, on each connect.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio102658_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingAd = null;
		}

	};

}
