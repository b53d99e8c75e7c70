/*
 * Presents a playlist of audio tracks in a RecyclerView under a player bar, and drives playback
 * through a bound AudioService rather than playing anything itself. The playlist is either built
 * at once from resource arrays or, when expandable, loaded and expanded by the
 * Audio102638_PlaylistManager service, which answers through local broadcasts and hands the list
 * over through its static current-playlist slot. onStart binds the audio service and registers
 * three broadcast receivers that keep the seek bar, times, title and Play/Pause buttons in step;
 * onStop undoes both. Row context menus chain write-settings and storage permission requests
 * before SetRingtoneService sets a sound, with pendingRequestCode and pendingTrack carrying the
 * request across callbacks.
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
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows; refreshList passes all three roles to the adapter when it creates it.
 */
public class Audio102638 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener  {
    private static boolean sKeepSettings = true;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each once per id, onPrepareDialog
     * refreshes it on every showDialog, and removeDialog discards it so the next showDialog builds
     * a fresh one.
     */
    private static final int C_DIALOG_TRACK_INFO = 2;
    private static final int C_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for row context-menu entries; each entry's item id is the playlist position, so
     * onContextItemSelected switches on the group and reads the row from getItemId.
     */
    private static final int C_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int C_CONTEXT_MENU_RINGTONE = 1;
    private static final int C_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int C_CONTEXT_MENU_ALARM = 3;
    private static final int C_CONTEXT_MENU_SHARE = 4;
    private static final int C_CONTEXT_MENU_PLAY_AFTER_DOWNLOADING = 11;
    private static final int C_CONTEXT_MENU_DOWNLOAD_AUDIO = 12;
    private static final int C_CONTEXT_MENU_DELETE_AUDIO = 13;
    private static final int C_CONTEXT_MENU_PLAY = 14;
    private static final int C_CONTEXT_MENU_PLAY_SOON = 15;
    private static final int C_CONTEXT_MENU_PAUSE = 16;
    private static final int C_CONTEXT_MENU_STOP = 17;
    private static final int C_CONTEXT_MENU_RESET_POSITION = 18;
    private static final int C_CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * The first three codes go both to requestPermissions and into pendingRequestCode, so the same
     * value later selects the RingtoneManager sound type; 50 tags the system write-settings screen
     * so onActivityResult can tell its return apart.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Track info dialog state, kept in fields rather than in the dialog so onSaveInstanceState can
     * write it and onCreate restore it after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it must be set before
     * showDialog(C_DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to start the fetch,
     * and it is saved under "GettingTrackInfo" so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; the progress dialog's cancel listener and onDestroy cancel it, while
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;

    /**
     * URI of the last live stream whose metadata fetch reported an error; loadTrackInfo skips
     * fetching again for that same URI. Volatile, so a write made on one thread is visible to
     * readers on another.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet resolved; onCreate resolves it once through ThemeResolver, and the share
     * fallbacks use it to look up the app name.
     */
    int themeId = -1;
    /**
     * True when the track list has to be produced by the playlist manager service instead of
     * straight from resource arrays; onStop saves and onRestart reloads only in that case, and the
     * value survives recreation through saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and the audio service connection start track 0 if the service is idle;
     * onCreate resets it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * refreshItem is non-null only while the menu keeps the refresh entry, which needRefreshAction
     * decides; progressActive remembers a spinner request made before that entry existed.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction, progressActive;

    private Playlist playlist;
    private CacheRequest cacheSession;

    /**
     * Attaches an adapter on the first call and afterwards only swaps the playlist into it, so row
     * listeners are wired once. After restoring the saved scroll row it honours a pending
     * auto-play request, but only when both playlist and service are available; otherwise the
     * request waits for onServiceConnected.
     */
    private void refreshList() {
    	if (recyclerView == null)
    		return;
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio102638));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
    	}
    	restoreListPosition();
        // An explicit track from the launching intent wins over autoPlayPending. Playback starts
        // only if the service is stopped, or paused on a different list; a pause on this same list
        // is left alone. Example: autoPlayTrack 3 with the service paused on this playlist, so
        // nothing plays and autoPlayTrack drops to -1.
        if (playlist != null && audioService != null) {
            // See whether we should restart play.
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) { // Not playing - start now.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                // With neither request pending there is nothing to start, and autoPlayPending
                // already reads false.
                return;
            } else {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) { // Not playing - start now.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // From Activity, not AndromoActivity.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The callback only brings the request code, so the row comes from pendingTrack stored by
        // setSoundWithPermission; a denial or an empty grant array sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every code, including ones passed to super, so a stale row can never be
        // reused by a later grant.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * True only for a non-null URI that differs from the last failing one. Example: lastBadHtml
     * "s1" and a request for "s1" gives false, so loadTrackInfo opens the dialog without a new
     * fetch; a request for "s2" gives true.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Formats a row for sharing as the title followed by whichever of album, artist and year are
     * non-empty, in parentheses and comma separated. Example: title "Intro", album empty, artist
     * "Band", year empty gives "Intro (Band)"; with album "Live" as well it gives "Intro (Live,
     * Band)". Without a title the URI alone is used, and a null item leaves empty text; in every
     * case the text is wrapped by the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else
                    text = title;
                // Remote items also show where they stream from, appended after a space.
                if (item.isRemote())
                    if (text.length() > 0)
                        text += " " + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs as the completion of a fetch, so task state is cleared first; the dialog work is posted
     * to the handler, which belongs to the thread that built the activity, because the callback's
     * thread is not fixed by this method.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(C_DIALOG_GETTING_TRACK_INFO);
                    // No metadata, either null or the empty value compared by reference, leaves
                    // only the item title and an empty status section, which onPrepareDialog then
                    // hides.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With metadata the song title goes under the item title after a blank
                        // line, and the status section becomes five lines: online or offline by a
                        // non-zero status, current and unique listeners, peak, maximum and
                        // bitrate.
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
                                          item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                                          item.title);
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                                       R.string.metadata_status_online :
                                                       R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // These sources supply no artist, album or year, so the fields are blanked and
                    // their dialog sections hidden.
                    trackInfoArtist =
                    trackInfoAlbum =
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts scrolled to the top; only a restored dialog keeps an
                    // older offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields above into the
                    // inflated view.
                    showDialog(C_DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * A named file rather than getPreferences, so repeat and shuffle choices are kept apart from
     * the per-activity scroll position and current-track values written by saveListPosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EltaLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF; a stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException. Null comes back only when no preference object is available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
    }

    /**
     * Same scheme as the repeat mode, under the "PLAYLIST_MODE" key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
            Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
    }

    /**
     * Because getString always supplies a default, the saved value nearly always wins; the
     * playlist, then the service, then OFF are consulted only when getSavedRepeatMode returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode: saved preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * SEQUENTIAL restores the plain icon tinted with indicatorColor, SHUFFLE keeps the current
     * icon tinted with activeColor, and any other value takes the early-return branch with its own
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	int  color;
        	switch (mode) {
        		case SEQUENTIAL:
        			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        			color = indicatorColor;
        			break;
        		case SHUFFLE:
        			color = activeColor;
        			break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
        	}
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in activeColor,
     * ALL_TRACKS the repeat icon in activeColor; the final filter call sets the tint for those
     * three cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager service to read the saved JSON playlist file, passing how old the saved
     * copy may be. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long validMillisecs) {
    	Intent intent = new Intent("com.EltaLio.Audio102638.PlaylistManager.action.LOAD",
				   								  null,
				   								  this,
				   								  Audio102638_PlaylistManager.class);
        intent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102638_playlist.json");
        intent.putExtra("com.EltaLio.PlaylistManager.extra.MAX_AGE_MILLISECS", validMillisecs);
        startService(intent);
    }

    /**
     * Rebuilds the list from scratch: an empty playlist with the current modes and owner is parked
     * in the manager's static slot before the service starts, so it is there when the service
     * begins, and the resource array ids tell the service what to expand. The spinner shown here
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
    	Intent expandIntent = new Intent("com.EltaLio.Audio102638.PlaylistManager.action.EXPAND",
   								  null,
   								  getApplicationContext(),
   								  Audio102638_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same name as the list built from resources in onCreate.
        builder.name = "Audio102638/playlist_82";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist pl = builder.build();
        Audio102638_PlaylistManager.setCurrentPlaylist(pl);

        expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102638_track_files);
    	expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102638_track_titles);
    	expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102638_track_descriptions);
    	expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102638_track_types);
        expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102638_playlist.json");
        // The manager writes the expanded list back to the JSON file itself, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        expandIntent.putExtra("com.EltaLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    	startService(expandIntent);
        showRefreshIcon();
    }

    /**
     * From API 23 changing system sounds needs the special write-settings grant, which only
     * Settings.System.canWrite reports; earlier releases grant it with the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true;

    }

    /**
     * Stores the request and row before asking, because the answer comes back through
     * onActivityResult long after this method returns. Every path that does not open the settings
     * screen clears both values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuItemId) {
    	pendingRequestCode = requestCode;
    	pendingTrack = menuItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        					new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog, int id) {
				                	switch (id) {
				                		case DialogInterface.BUTTON_POSITIVE:
				                			// The system screen where the user grants
				                			// write-settings access to this package; its return is
				                			// handled in onActivityResult under
				                			// PERMISSION_REQUEST_WRITE_SETTINGS.
				                			Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
				                			intent.setData(Uri.parse("package:com.EltaLio"));
				                			startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
				                			break;
				                		case DialogInterface.BUTTON_NEGATIVE:
				                		default:
				                			pendingRequestCode = -1;
				                			pendingTrack = -1;
				                			break;
				                	}
				                }
				            },
				            new DialogInterface.OnCancelListener() {
				                @Override
				                public void onCancel(DialogInterface dialog) {
			            			pendingRequestCode = -1;
			            			pendingTrack = -1;
				                }
				            }
        );
    }

    /**
     * Request the storage permission if necessary.  Show a confirm dialog before asking.
     */
    private void setSoundWithPermission(final int requestCode, final int menuItemId) {
    	// Stored first so both the rationale dialog and onRequestPermissionsResult can find the
    	// request; when the permission is already granted the sound is set right away and the
    	// values are cleared at the end of that branch.
    	this.pendingRequestCode = requestCode;
    	this.pendingTrack = menuItemId;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showConfirmDialog(getString(R.string.file_save_permission_request),
					            	new DialogInterface.OnClickListener() {
						                @Override
						                public void onClick(DialogInterface dialog, int id) {
						                	switch (id) {
						                		case DialogInterface.BUTTON_POSITIVE:
						    						// Reads the field rather than the parameter, so it
						    						// asks with whatever request is pending when the
						    						// user taps OK.
						    						ActivityCompat.requestPermissions(Audio102638.this,
						    						            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						    						            pendingRequestCode);
						                			break;
						                		case DialogInterface.BUTTON_NEGATIVE:
						                		default:
						                			pendingRequestCode = -1;
						                			pendingTrack = -1;
						                			break;
						                	}
						                }
						            },
						            new DialogInterface.OnCancelListener() {
						                @Override
						                public void onCancel(DialogInterface dialog) {
					            			pendingRequestCode = -1;
					            			pendingTrack = -1;
						                }
						            }
        			);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted earlier
	        switch (requestCode) {
	            case PERMISSION_REQUEST_SET_RINGTONE:
	            	setSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
	            	break;
	            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
	            	setSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
	            	break;
	            case PERMISSION_REQUEST_SET_ALARM_SOUND:
	            	setSound(menuItemId, RingtoneManager.TYPE_ALARM);
	            	break;
	            default:
	            	break;
	        }
	        // Reached only on the already-granted path; the other paths clear these values later
	        // in their dialog or permission callbacks.
	        pendingRequestCode = -1;
	        pendingTrack = -1;
        }
    }

    /*
     * Start the task that fetches the info of the given track for the track info dialog.
     */
    private void loadTrackInfo(final AudioItem item) {
        // Live streams are fetched with Downloader only when the URI is not the one that last
        // failed; an error records the URI and opens the dialog without metadata, so a second
        // request for that stream skips the network and goes straight to showTrackInfo.
        if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
                pendingItem = item;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        showTrackInfo(item, metadata);
                    }

                    @Override
                    public void onError(String errorMsg, int code) {
                        lastBadHtml = item.uri;
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                };
                Downloader podcastTask = new Downloader(callback);
                infoTask = podcastTask;
                podcastTask.execute(new String[]{item.uri});
            } else {
                showTrackInfo(item, TrackMetadata.empty());
            }
            return;
        }
        // Other items use one of two tasks sharing this callback, where an error still opens the
        // dialog with the item's own fields.
        pendingItem = item;
        TrackInfoListener callback = new TrackInfoListener() {
            @Override
            public void onError(String errorMsg, int code) {
                showTrackInfo(item, TrackMetadata.empty());
            }

            @Override
            public void onTrackInfo(TrackInfo metadata) {
                showTrackInfo(item, metadata);
            }
        };
        // Assets are opened through an AssetFileDescriptor, with the playlist folder prefixed when
        // there is one. Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty or
        // null folder opens "a.mp3".
        if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            infoTask = assetInfoTask;
            try {
                String filename = item.uri;
                String audioFolder = (playlist != null) ? playlist.folder : null;
                if (audioFolder != null && !"".equals(audioFolder))
                    filename = audioFolder + "/" + filename;
                AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
            } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(C_DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        } else {
            // Non-asset, non-live items pass their URI to StreamInfoTask.
            StreamInfoTask metadataTask = new StreamInfoTask(callback);
            infoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
        }
    }

    /**
     * Builds the long-press menu for one row, each entry using its group for the action and the
     * row position as item id. Track info is offered only when the row's item exists; ringtone
     * needs both its flag and a phone radio; notification, alarm and share depend only on their
     * flags, which are set in their field initializers.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(C_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isPhoneAvailable())
                contextMenu.add(C_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(C_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(C_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(C_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Item ids below zero are not rows, so they go to super. Cases that reach the audio or cache
     * service by intent fill the shared intent variable, which is started once after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        Intent intent = null;
        AudioItem audioItem = null;
        boolean needRefreshList = false;
        switch (item.getGroupId()) {
            // Only shows the progress dialog; onPrepareDialog sees pendingItem and starts
            // loadTrackInfo, so the fetch always begins with the dialog on screen.
            case C_CONTEXT_MENU_TRACK_INFO:
            	if (playlist != null) {
                    AudioItem audioItemToAnnounce = playlist.getItem(position);
                    if (audioItemToAnnounce != null) {
                        pendingItem = audioItemToAnnounce;
                        showDialog(C_DIALOG_GETTING_TRACK_INFO);
                    }
            	}
                break;
            // Sound choices go through two grants in order: write-settings first, then storage.
            // When write-settings is missing, onActivityResult later re-enters
            // setSoundWithPermission with the stored values.
            case C_CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                    	setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                    	requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case C_CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                    	setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    } else {
	                	requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case C_CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                    	setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                    	requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            // Shares a plain-text message about the row; if the built text came back empty, the
            // app-name message is used instead. A missing playlist or item shows an error toast
            // instead of a chooser.
            case C_CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemTitle = buildNowPlayingText(audioItem);
                            if (itemTitle.length() == 0)
                                itemTitle = getString(R.string.listening_to,
                                        ThemeResolver.getAppName(Audio102638.this, themeId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        } else {
                            Toast.makeText(Audio102638.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio102638.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // For downloadable non-live rows, prepares a PendingIntent that later tells
            // AudioService to play this position of this playlist, and hands it to the cache
            // service so playback starts after the download.
            case C_CONTEXT_MENU_PLAY_AFTER_DOWNLOADING:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents with equal intents and codes are treated as the same one,
                        // and extras are not part of that comparison.
                        int pendingIntentId = IdGenerator.next();
                        Playlist pl = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.EltaLio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.EltaLio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                            playIntent.putExtra("com.EltaLio.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_MANAGER_PREFIX", Audio102638_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.EltaLio.extra.TITLE", itemTitle);
                        // The play intent also carries a second PendingIntent that makes the
                        // playlist manager load the saved JSON file.
                        Intent loadListIntent = Audio102638_PlaylistManager.createLoadIntent(Audio102638.this, "Audio102638_playlist.json");
                        PendingIntent listLoader = PendingIntent.getService(Audio102638.this, IdGenerator.next(), loadListIntent, 0);
                        playIntent.putExtra("com.EltaLio.extra.PLAYLIST_LOAD_INTENT", listLoader);
                        PendingIntent action = PendingIntent.getService(Audio102638.this, pendingIntentId, playIntent, 0);
                        if (action != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent to
                            // a started cache service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, action);
                            } else {
                                Intent downloadIntent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EltaLio.extra.AUTOPLAY_INTENT",
                                        action);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio102638.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A bound cache service downloads directly; otherwise an intent with AUTOPLAY false is
            // prepared and started after the switch. Live streams and non-downloadable rows are
            // ignored.
            case C_CONTEXT_MENU_DOWNLOAD_AUDIO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.EltaLio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.EltaLio.extra.AUTOPLAY", false);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Needs the bound cache service; without it this choice does nothing.
            case C_CONTEXT_MENU_DELETE_AUDIO:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both entries start the track at once through playTrack.
            case C_CONTEXT_MENU_PLAY:
            case C_CONTEXT_MENU_PLAY_SOON:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the service is on this playlist and the row is its current track, so
            // pausing another row does nothing. The pause intent is sent after the switch.
            case C_CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                }
                break;
            case C_CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                }
                break;
            // For the current track on the service's list, the player seeks to 0 and the stored
            // position is cleared; for any other row only the cache service's stored position is
            // cleared, which needs the cache service bound. The list is redrawn only if something
            // changed.
            case C_CONTEXT_MENU_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        needRefreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        needRefreshList = true;
                    }
                    if (needRefreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // A bound cache service deletes directly; otherwise a DELETE intent naming the URI is
            // sent after the switch.
            case C_CONTEXT_MENU_DELETE_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.EltaLio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.EltaLio.extra.FROM_URI", audioItem.uri);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (intent != null) {
            startService(intent);
        }
        return true;
    }


    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio102638_activity_title);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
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
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint () {
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Return from the system write-settings screen. The result code is not used; canWrite is asked
     * again, and only a granted state with both pending values set continues into the storage
     * permission step. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        	case PERMISSION_REQUEST_WRITE_SETTINGS:
        		if (canWriteSettings()) {
        			if (pendingRequestCode != -1 && pendingTrack != -1) {
	        			this.setSoundWithPermission(pendingRequestCode, pendingTrack);
        			}
        		} else {
        			pendingRequestCode = -1;
        			pendingTrack = -1;
        		}
        		break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets up the player bar and the list, restores saved dialog and player-bar state, then
     * obtains the playlist either at once from resources or by asking the manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio102638_activity_title);
        // The player controls live in a ViewStub; with NO_ID the inflated root keeps the id from
        // its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Play and Pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Used without a null check here and in many methods, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = ThemeResolver.resolve(this);

        boolean showRestoredTrackInfo = false;

        // showRestoredTrackInfo becomes true if the info dialog was open or a fetch was in
        // progress at save time; either case loads the playlist with age 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showRestoredTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showRestoredTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown again right away, before the service connects.
            if (statusText != null)
            	setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

    	// -1 when the launcher did not ask for a track; refreshList and onServiceConnected consume
    	// it.
    	Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, an expandable list is requested from it and
        // arrives later by broadcast, while a fixed list is built from the resource arrays right
        // here and shown at once.
        if (!Audio102638_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102638_track_types, R.array.Audio102638_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// 86400000 ms is one day; with a track info dialog to restore the allowed age is 0
        		// instead.
        		long allowedAgeMillisecs = showingTrackInfo || showRestoredTrackInfo ? 0L : 86400000L;
        		loadPlaylist(allowedAgeMillisecs);
        	} else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio102638/playlist_82";
                builder = builder.fromResources(this,
                        R.array.Audio102638_track_files,
                        R.array.Audio102638_track_titles,
                        R.array.Audio102638_track_descriptions,
                        R.array.Audio102638_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
        	}
        } else {
        	// The manager is already working; expandability is computed only on a fresh start,
        	// since saved state restored it otherwise, and the spinner is shown if expansion is
        	// underway.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio102638_track_types, R.array.Audio102638_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	if (Audio102638_PlaylistManager.isExpanding(this)) {
        		showRefreshIcon();
        	}
        }
        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the control colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }


    /**
     * Called once per id until removeDialog; the info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. OK and
     * cancel both clear showingTrackInfo so the dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case C_DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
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
                break;
            // An indeterminate progress dialog; cancelling it cancels the running task and removes
            // the dialog.
            case C_DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(Audio102638.this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            // Removing the dialog here lets the next showDialog create a new one
                            // instead of reusing this cancelled one.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(C_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section's heading, rule and text are
     * shown only when its field is non-empty. For the progress dialog it starts the fetch of
     * pendingItem, which is how both menu requests and restored fetches get going.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == C_DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title)));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the scroll happens after layout, when the content has a
                            // height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == C_DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                loadTrackInfo(pendingItem);
            } else if (handler != null) {
                // With nothing to fetch the dialog is removed, posted so it runs after the current
                // show call returns.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(C_DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

	/**
	 * Supplies the audio_main layout as the screen's content.
	 */
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}


    /**
     * -1 for the foreground means no colour was found, so the player bar keeps its background; the
     * indicator colour is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int selectedIndicatorColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(selectedIndicatorColor);
    }

    /**
     * -1 means derive activeColor from the toolbar theme's text colour; without a toolbar theme
     * activeColor keeps its previous value. indicatorColor is the theme's secondary colour for
     * activeColor, or equal to it without a theme, and the shuffle and repeat icons get that tint
     * until their update methods choose per mode.
     */
    private void applyThemeColors(int selectedIndicatorColor) {
        if (selectedIndicatorColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                selectedIndicatorColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = selectedIndicatorColor;
            }

        } else {
            activeColor = selectedIndicatorColor;
        }
        indicatorColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Loads the content ad again after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is always shown as an action with an icon when enabled and removed otherwise. The
     * refresh entry stays only when needRefreshAction; a spinner requested while no menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping refreshItem only in this branch is what lets showRefreshIcon and hideRefreshIcon
        // treat null as no refresh entry.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
        	if (progressActive) {
        		showRefreshIcon();
        	}
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expands the refresh entry's action view; progressActive is saved as
     * "StartProgressWhenActionReady", so a request survives recreation and onCreateOptionsMenu
     * honours it.
     */
    private void showRefreshIcon() {
		if (refreshItem != null) { // Null means needRefreshAction is false.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		} else {
			// Remember to show it once the menu item exists.
			progressActive = true;
		}
    }

    /**
     * The flag is cleared even without a menu entry, so a later onCreateOptionsMenu does not show
     * a stale spinner.
     */
    private void hideRefreshIcon() {
		if (refreshItem != null) { // Null means needRefreshAction is false.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
    }

    /**
     * Entries that return false fall through to super.onOptionsItemSelected; the repeat entries
     * count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            	{
            		// The scroll row is saved first so refreshList can restore it once the
            		// expanded list arrives.
            		saveListPosition();
            		expandPlaylist();
	                getEventName();
	                getActivityTitleForAnalytics();
            		handled = true;
            	}
            	break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
		            repeatMode = Playlist.RepeatMode.ONE_TRACK;
		            setRepeatMode(repeatMode, null);
		            handled = true;
	            }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
		            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		            setRepeatMode(repeatMode, null);
		            handled = true;
	            }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
		            repeatMode = Playlist.RepeatMode.OFF;
		            setRepeatMode(repeatMode, null);
		            handled = true;
	            }
                break;
            // The shuffle entries apply the mode but return false, so super also sees them.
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
            case R.id.share:
                {
                    handled = true;
                    String nowPlayingText = "";
                    // The service's text is used when it has a track and the text is not the
                    // no_track placeholder; a remote item adds its URI after a space. Example:
                    // text "Song" from a stream gives the listening_to text for "Song" followed by
                    // the URI. Without a service track the playlist's current item is formatted,
                    // and an empty result falls back to the app name.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }

                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null && playerItem.isRemote()) {
                            if (nowPlayingText.length() > 0)
                                nowPlayingText += " ";
                            nowPlayingText += playerItem.uri;
                        }

                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }

                    if (nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.listening_to,
                        							ThemeResolver.getAppName(Audio102638.this, themeId));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(intent);
                }
                break;
            case R.id.stop:
                handled = true;
                {
			        if (audioService != null) {
			        	startService(new Intent(audioService.getStopAction(),
			        			null,
			        			this,
			        			audioService.getClass()));
			        }
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled ?
                true :
                super.onOptionsItemSelected(item);
    }

    /**
     * Marks the submenu entries matching the modes from getShuffleMode and getRepeatMode, so the
     * menu agrees with the saved preferences each time it opens. Any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The scroll row is written on every pause so refreshList can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Marks that the instance is being recreated for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	/**
	 * Coming back after onStop, an expandable playlist is refreshed from the manager's stored
	 * status: EXPANDED expands again, SAVED loads the file with a one-day age, and other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio102638_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            	expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            	loadPlaylist(86400000L);
        }
    }

    /**
     * Keys match the reads in onCreate. The dialog's scroll offset is stored only while the dialog
     * is showing, so otherwise onCreate reads the default 0.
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
            View inner = trackInfoView.findViewById(R.id.scrollview);
            if (inner != null) {
                trackInfoScrollY = inner.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, then binds AudioService unless already bound or a bind is
     * outstanding; the connection callback does the rest. Receivers are registered only when
     * absent, matching the unregistering in onStop, and refreshPlayerUi shows the idle state until
     * the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.EltaLio.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);
            intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the bind intent also
            // names the START action and player type 0.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // All five AudioService broadcasts go to one receiver through the in-process
            // LocalBroadcastManager, so only senders in this process reach it.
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
        // Playlist manager results for this screen; every action name carries this activity's
        // prefix.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.EltaLio.Audio102638.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then releases what
     * onStart acquired. The cached title view and seek bar are dropped so they are looked up
     * again; a null trackTitleView also lets refreshPlayerUi replace the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio102638_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
    	// bindPending is cleared together with the binding.
    	if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        hideRefreshIcon();
    }

    /**
     * Cancels a running info fetch and stops the blink timer so neither touches views after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }


    /**
     * Scrolls to the row saved by saveListPosition, or row 0 if none was saved.
     */
    private void restoreListPosition() {
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (layoutManager != null) {
    	    	layoutManager.scrollToPosition(listIndex);
    		}
    	}
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index
     * under their own keys. commit writes synchronously, so the values are stored before the
     * method returns.
     */
    private void saveListPosition() {
		if (layoutManager != null) {
	    	// NO_POSITION means no row is fully visible, and it is stored as 0.
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (listIndex == RecyclerView.NO_POSITION)
	    		listIndex = 0;
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
	    			editor.putInt("listIndex", listIndex);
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
     * True whenever the service holds a playlist that isSamePlaylist reports as this one, whether
     * it is playing, paused or stopped; the player bar and receivers use it to ignore another
     * screen's playback.
     */
    private boolean isPlayingCurrent() {
	    		return audioService != null
	    				&& playlist != null
	    				&& playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps the name to. CacheSyncTask calls it from its background thread.
     */
    private boolean isCacheFileValid(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The view is looked up lazily and cached; setCurrentTime, setTotalTime and setTrackTitle all
     * tolerate a layout without their view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText keeps the text even when no view exists, because onSaveInstanceState stores it
     * and refreshPlayerUi compares it with no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
    	if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /*
     * Show a toast, creating it if necessary.
     */
    private void showToast(String message) {
        // Empty or null messages are ignored; reusing one Toast means a rapid series of changes
        // replaces the text instead of queueing toasts.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, the indicator icon
     * and the named preference that getRepeatMode reads first. Since the preference wins, skipping
     * its write would make the menu and button revert.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
	    if (toastMessage != null && toastMessage.length() > 0)
	    	showToast(toastMessage);
    }

    /**
     * Shuffles the activity's list for SHUFFLE; SEQUENTIAL only changes the mode field. The
     * service's list receives the mode separately, then the icon and the "PLAYLIST_MODE"
     * preference follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            // Keep the service's order when it already matches this playlist's.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !pl.hasSameOrder(playlist)))
                pl.shuffle();
        }
    	updateShuffleIndicator(shuffleMode);
	    SharedPreferences prefs = getPrefs();
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
		        editor.putString("PLAYLIST_MODE", shuffleMode.name());
		        editor.commit();
        	}
        }
	    if (toastMessage != null && toastMessage.length() > 0)
	    	showToast(toastMessage);
    }

    /*
     * Stop blinking the current time and leave it visible.
     */
    private void stopBlinking() {
		// Acts only when the time view exists, and leaves it visible because the blink may have
		// stopped while it was hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; dismissing with back
     * runs the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
    								DialogInterface.OnClickListener buttonClickListener,
    								DialogInterface.OnCancelListener cancelListener
    		) {
	    	    new android.support.v7.app.AlertDialog.Builder(this)
	    				.setMessage(msg)
	    				.setPositiveButton(android.R.string.ok, buttonClickListener)
	    				.setNegativeButton(android.R.string.cancel, buttonClickListener)
	    				.setOnCancelListener(cancelListener)
	    				.create().show();
    }

    /*
     * Switch between Play and Pause buttons; show Pause only while this playlist is playing.
     */
    private void updatePlayPauseButtons(boolean enable) {
        // Pause shows only if the caller says the player is active and the service holds this
        // playlist. Example: enable true while the service plays another screen's list still shows
        // Play.
        boolean playerStopped = !enable || !isPlayingCurrent();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playerStopped)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playerStopped)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-reads the player state into the bar. The seek bar is looked up each time, and a layout
     * without it leaves everything alone. Without the service on this playlist the bar resets to
     * zeros and no_track.
     */
    private void refreshPlayerUi() {
    	int time;
    	String timeString;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        	return;
		if (audioService == null || ! isPlayingCurrent()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
	        setCurrentTime("0:00");
	        setTotalTime("0:00");
	        setTrackTitle(getString(R.string.no_track));
	        stopBlinking();
		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    if (adapter != null) {
		    	adapter.notifyDataSetChanged();
		    }
		    return;
		}
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
	    	// The title is replaced only if the title view has not been looked up yet, which
	    	// onStop and playTrack force, or the status still reads no_track; otherwise a message
	    	// such as an error text stays.
	    	if (trackTitleView == null
	    			|| (statusText == null
	    					|| statusText.equals(getString(R.string.no_track)))) {
	            setTrackTitle(audioService.getNowPlayingText());
	    	}
	        // -1 from the service means no position yet, shown as 0:00 with the bar at 0; the
	        // duration is treated the same way.
	        time = audioService.getPosition();
	        if (time != -1) {
		        seekBar.setProgress(time);
	            timeString = TimeFormatter.format(time);
	        } else {
		        seekBar.setProgress(0);
	            timeString = "0:00";
	        }
	        setCurrentTime(timeString);
	        time = audioService.getDuration();
	        if (time != -1) {
	            timeString = TimeFormatter.format(time);
	        } else {
	            timeString = "0:00";
	        }
	        setTotalTime(timeString);
	        // Starts the once-per-second refresh; progressUpdater reschedules itself while
	        // playback continues.
	        if (audioService.isPlaying())
	        	seekBar.postDelayed(progressUpdater, 1000); // Update once per second while playing.
        } else {
	        seekBar.setProgress(0);
        }
		// A new listener is installed on each refresh. Only user drags act: they seek the service
		// only when it holds this playlist, and the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    			if (fromUser
	    					&& audioService != null) {
		    			if (isPlayingCurrent())
	    					audioService.seekTo(progress);
		    			setCurrentTime(TimeFormatter.format(progress));
	    			}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
    }


    /**
     * Player bar buttons. Prev and Next send actions to the service when it is on this playlist;
     * otherwise they only move this playlist's cursor and redraw the rows, without starting
     * playback.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
						/*
						 * The service may have lost the playlist while the activity was
						 * stopped, so hand it over again before playing.
						 */
			    		audioService.setPlaylist(playlist);
			    		audioService.startPosition = 0;
                    	intent = new Intent(audioService.getPlayAction(),
                    						null,
                    						this,
                    						audioService.getClass());
                        // The current index of this playlist is played, or 0 without a playlist.
                        intent.putExtra("com.EltaLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                    	intent = new Intent(audioService.getPauseAction(),
		    							null,
		    							this,
		    							audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
	                	intent = new Intent(audioService.getStopAction(),
		    							null,
		    							this,
		    							audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrent()) {
                    	intent = new Intent(audioService.getPreviousAction(),
		    							null,
		    							this,
		    							audioService.getClass());
						startService(intent);
                    } else if (playlist != null) {
                    	// Moves this list's own cursor only; the rows show the change on redraw
                    	// and no sound starts.
                    	playlist.previous();
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrent()) {
                    	intent = new Intent(audioService.getNextAction(),
		    							null,
		    							this,
		    							audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
		                Playlist pl = playlist;
			            pl.next(Playlist.AdvanceReason.MANUAL);
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                    	adapter.notifyDataSetChanged();
	                    }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                	break;
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                case R.id.indicator_shuffle:
                	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                	else
                		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                	break;
                case R.id.indicator_repeat:
                	// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                	// toast.
                	Playlist.RepeatMode repeatMode = getRepeatMode();
	            	switch (repeatMode) {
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
                	break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and a
     * phone radio for ringtones, and toasts the first failure. When all pass, SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type, and reports back through
     * the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setSound(int itemId, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio102638.this,
                                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                        Toast.LENGTH_LONG)
                                .show();

                    } else {
                        if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio102638.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.EltaLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio102638.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Audio102638.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Audio102638.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A missing telephony service counts as available; only a reported PHONE_TYPE_NONE disables
     * ringtones.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Callers pass only the three RingtoneManager types from the permission flow; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts
     * the service, which writes it to the same JSON file the load and expand requests use.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.EltaLio.Audio102638.PlaylistManager.action.SAVE",
										   null,
										   this,
										   Audio102638_PlaylistManager.class);
        managerIntent.putExtra("com.EltaLio.PlaylistManager.extra.FILENAME", "Audio102638_playlist.json");
        Audio102638_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(managerIntent);
    }

    /*
     * Hand a newly loaded playlist to the audio service, keeping the track it is on.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Acts only with a bound service and a non-null list; both callers have already set
        // playlist to newPlaylist. If the service holds a different list that is not the same
        // playlist as the new one, it is left untouched; otherwise the new list takes the track
        // the player is on, plus the player state.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept when it still points at the item the player
                    // reports; otherwise the player's item is looked up by identity and then by
                    // URI. Example: old index 2 no longer matches and the player's item sits at 5
                    // in the new list, so the new list's current index becomes 5; only an index
                    // the new list accepts as valid is applied.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            index = newPlaylist.indexOf(playerItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(playerItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Listens to AudioService broadcasts, but every one is ignored unless the service holds this
     * playlist, so another screen's playback never changes this player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingCurrent())
            	return;

            if ("com.EltaLio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.EltaLio.extra.STATE");
                intent.getIntExtra("com.EltaLio.extra.PLAYER_TYPE", 0);
                // STATE_CHANGED carries the state's constant name. Preparing shows the title and
                // Pause and zeros the time, Paused starts blinking, Playing re-reads everything
                // through refreshPlayerUi, and Stopped zeros the bar and blanks the title unless
                // it already reads no_track.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Preparing:
                    	if (audioService != null)
                    		setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                        	seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                    	// onStop drops the cached seek bar, so a Stopped broadcast arriving before
                    	// the next refresh looks it up again.
                    	if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                        	seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null
                        		&& ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
			    // Rows are redrawn after every state broadcast, including states with no case
			    // above.
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }
            } else if ("com.EltaLio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
	                int play_position = intent.getIntExtra("com.EltaLio.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(play_position);
	                setCurrentTime(TimeFormatter.format(play_position));
                }
            } else if ("com.EltaLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.EltaLio.extra.NOW_PLAYING_TEXT");
                // Empty text means no track; while stopped, a title other than the placeholder is
                // blanked rather than replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped) {
                	if (statusText != null
                			&& ! statusText.equals(getString(R.string.no_track))) {
                		text = "";
                	}
                }
                setTrackTitle(text);
            } else if ("com.EltaLio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.EltaLio.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String errorMsg = intent.getStringExtra("com.EltaLio.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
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
     * Receives the playlist manager's answers. LOADED and EXPANDED both take the list from the
     * manager's static slot, apply the saved modes, hand it to the service and redraw; only LOADED
     * saves it again and re-reads the player bar. NOT_LOADED falls back to expanding, and EXPANDED
     * or an ERROR_EXPANDING status ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist, before it is replaced: true when the service
                // has no list or holds this screen's. The service is then given the new list again
                // after updateServicePlaylist.
                boolean playlistMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio102638_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through savePlaylist, to the same file.
                    savePlaylist();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A load can land while the player is already paused on this list, so blinking
                    // is resumed here as well.
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
            				startBlinking();
                        }
                    }
                }
            } else if ("com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	expandPlaylist();
            } else if ("com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio102638_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
	        	hideRefreshIcon();
            } else if ("com.EltaLio.Audio102638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.EltaLio.Audio102638.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.EltaLio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Brings the cache states of the playlist's items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground dereferences activity without a check, so it must be set before execute.
         */
        Audio102638 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item stands in for the
                    // player's item in the matches calls.
                    AudioItem playerItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String source = trackItem.uri;
                            boolean isTrackPlaying = trackItem.matches(playerItem);
                            if (activity.cacheService.hasItem(source)) {
                                CacheItem cacheItem = activity.cacheService.getItem(source);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCacheFileValid(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(source, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(source, true);
                                    } else {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: a QUEUED row that is downloadable and not live starts
                                // downloading only if NetworkState reports a connection; otherwise
                                // it stays queued for a later pass.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable()
                                            && ! trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrent || !isTrackPlaying)) {
                                    activity.cacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (isPlayingCurrent && isTrackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String source = trackItem.uri;
                            if (activity.cacheService.hasItem(source)) {
                                CacheItem cacheItem = activity.cacheService.getItem(source);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCacheFileValid(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(source, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(source, true);
                                    } else {
                                        activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something, was not cancelled and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
		    if (! isCancelled() && updated && activity.recyclerView != null) {
			    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }
		    }
        }
    }

    /**
     * Feature switches read by the context menu and setSound; share starts on, ringtone,
     * notification and alarm start off.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * On connect, keeps the service instance, selects "audio_cache.dat" and calls mergeAndDelete
     * with this screen's own cache file name; on disconnect cacheBound is reset and cacheSession
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio102638_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * On connect, keeps the service, redraws the player bar and resumes blinking if it is paused
     * on this list. The service gets this playlist if it has none or an empty one; if it holds the
     * same playlist, the activity adopts the service's instance so both share one object and the
     * adapter shows it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrent()) {
            	if (audioService.getState() == AudioService.PlayerState.Paused) {
    				startBlinking();
            	}
            }

            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();
                if (curPlaylist == null || curPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(curPlaylist)) {
                        playlist = curPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
    			        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	                if (adapter != null) {
                            adapter.setPlaylist(curPlaylist);
	                    }
                    }
                }
                // Auto-play is resolved here when refreshList ran before the connection existed,
                // with the same rule: play only if stopped, or paused on a different list.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are updated on every connect, since the service's modes may differ from
            // what was drawn before.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService is kept until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Marks the row current in the playlist, then fetches its item from the adapter, so nothing
     * plays before refreshList has attached one or for an index the adapter has no item for. The
     * service gets the whole playlist and a PLAY intent with the index; the title view is dropped
     * so refreshPlayerUi writes the new title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
	            audioService.setPlaylist(playlist);
	            audioService.startPosition = 0;
	            audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.EltaLio.extra.TRACK_INDEX", trackIndex);
	            startService(intent);
	            trackTitleView = null;
	            // Without a binding, the same intent is used to bind, and the connection callback
	            // then refreshes the player bar instead.
	            if (!serviceBound) {
	                bindPending = true;
	                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	            } else {
	                refreshPlayerUi();
	            }
            }
        }
    }

    // Toggles the current time's visibility while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the time and flips blinkVisible, so successive ticks alternate.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Starting colours for the controls until applyThemeColors derives theme colours.
     */
    private int indicatorColor = -536870913;
    private int activeColor = -536870913;

    /**
     * -1 means no sound request is pending; the request methods set both together, and every end
     * of the permission chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    private boolean shareMenuEnabled = true;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * bindPending stops onStart and playTrack from starting a second bind while one is
     * outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private int toolbarColor;

    private View trackInfoView;

    private String statusText;

    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio102638.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;
    /**
     * Created with the activity, so its runnables run on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private boolean blinkVisible = false;

    /**
     * Track index requested by the launching intent, -1 when none; reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run copies the service position to the bar and time label, then schedules itself one
     * second later only while the service reports playing, so updates stop on pause or stop. A -1
     * position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
        	if (audioService != null) {
	            if (seekBar != null) {
		            int progress = audioService.getPosition();
		            if (progress != -1) {
		            	seekBar.setProgress(progress);
		                setCurrentTime(TimeFormatter.format(progress));
		            } else {
		            	seekBar.setProgress(progress);
		                setCurrentTime("0:00");
		            }
		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressUpdater, 1000); // Update once per second while playing.
		            }
	            }
        	}
        }
    };
}
