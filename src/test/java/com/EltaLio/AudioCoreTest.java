/*
 * Robolectric tests that drive the Audio102178 screen and the services behind it: the AudioService
 * player, the audio cache with its FileDownloader, the ringtone setter, the playlist manager and
 * the track-info tasks. The first group works as a user would from the launcher, and the second
 * checks the rules those jobs rest on. setUp gives each test the application and a started player,
 * while openScreen, serve and listen fill in the screen, server and broadcast list a test reads.
 * Services are built with Robolectric and their handlers called directly on the test thread, and
 * the main looper is idled so posted broadcasts arrive before assertions.
 */
package com.EltaLio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.EltaLio.AudioScreens.deliverTo;
import static com.EltaLio.AudioScreens.nextStartedService;
import static com.EltaLio.AudioScreens.row;
import static com.EltaLio.AudioScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCoreTest {

    /**
     * Prefix of the playlist manager's action and broadcast names; its extras use the shorter
     * PM_EXTRA prefix, which lacks the screen's name.
     */
    private static final String PM = "com.EltaLio.Audio102178.PlaylistManager.";
    private static final String PM_EXTRA = "com.EltaLio.PlaylistManager.extra.";

    private Application app;
    private AudioService player;
    private Audio102178 screen;
    /**
     * Set by serve and stopped in tearDown; stays null in tests that serve nothing.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        player = Start.startAudio();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    /** Opens the screen from the launcher, as a tap on its entry does. */
    private Audio102178 openScreen() {
        // The field is replaced on each call, so click and drawableOf act on the screen opened
        // last, which the repeat test relies on after reopening.
        screen = (Audio102178) AudioScreens.open("Audio102178");
        return screen;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliverTo(player);
    }

    private int drawableOf(int id) {
        // Compares drawables by the resource id they were created from, so a test checks which
        // icon shows without comparing images.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Serves path -> (content type, body) from 127.0.0.1; other paths give 404. */
    private String serve(final String... pathTypeBody) throws Exception {
        server = AudioScreens.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // pathTypeBody is read in triples of path, content type and body; serve("/a.mp3",
            // "audio/mpeg", "audio", "/login.mp3", "text/html", ...) checks i = 0 then i = 3, and
            // a request for /login.mp3 matches the second.
            for (int i = 0; i < pathTypeBody.length; i += 3) {
                if (pathTypeBody[i].equals(path)) {
                    // ISO-8859-1 maps each char to one byte, so the length sent in the headers
                    // equals the body's byte count.
                    byte[] body = pathTypeBody[i + 2].getBytes(StandardCharsets.ISO_8859_1);
                    exchange.getResponseHeaders().set("Content-Type", pathTypeBody[i + 1]);
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                    return;
                }
            }
            // Length -1 sends the 404 with no body; close ends the exchange, since no body stream
            // is opened here.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Callers append a path to this base address.
        return AudioScreens.address(server);
    }

    private List<String> listen(String prefix, String statusExtra, String... names) {
        final List<String> heard = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        // Each name is prefixed, so "ERROR" listens for prefix + "ERROR".
        for (String name : names) filter.addAction(prefix + name);
        // An intent carrying the default category matches only a filter that lists it, so adding
        // it keeps such broadcasts heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = statusExtra != null ? intent.getStringExtra(statusExtra) : null;
                // Records the action without its prefix, plus the status extra when one is asked
                // for and present, e.g. "ERROR ERROR_LOADING" or just "PLAYLIST_SAVED".
                // LocalBroadcastManager delivers through the main looper, so tests idle it before
                // reading the list.
                heard.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        return heard;
    }

    // The jobs, from the launcher

    @Test
    public void theControlsPausePlayStopSkipAndSeek() {
        openScreen();
        // Tapping the first row starts Tone A, so the pause, play and skip buttons have a track to
        // act on.
        row(screen, 0).performClick();
        deliverTo(player);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Tone A", player.getCurrentItem().title);
        // After Tone A comes Tone C, the second row; prev returns to Tone A.
        click(R.id.next);
        assertEquals("Tone C", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag would (fromUser true) with progress 600,
        // then idles the main looper before the player's position is read back as 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        ShadowLooper.idleMainLooper();
        assertEquals(600, player.getPosition());

        // Stop is a menu item, not a button; after it the time resets to 0:00 and the play button
        // shows again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliverTo(player);
        assertTrue(player.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleShowOnTheIndicatorsAndStayAcrossARestart() {
        openScreen();
        // The plain repeat icon shows both before any click and for ALL_TRACKS, so the player's
        // mode is asserted to tell those two apart.
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        // The clicks step from the plain icon to repeat-one, then to ALL_TRACKS, each with its
        // toast.
        click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // A reopened screen must show the modes set before as checked menu items;
        // onPrepareOptionsMenu is called so the checks reflect them.
        openScreen();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Choosing repeat off from the menu changes both the icon and the player's mode without a
        // deliverTo call.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void goToTheCurrentTrackSaysThatNoneIsPlaying() {
        openScreen();
        // No row was tapped, so there is no current track to go to.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setRingtoneServiceSetsATrackAsEachSound() throws Exception {
        // Registers a provider for the "media" authority, so what the ringtone service writes
        // there lands in a test content provider.
        Robolectric.setupContentProvider(AudioScreens.MediaStoreProvider.class, "media");
        AudioItem track = new AudioItem("Audio102178/tone_e.wav", "Tone E", "", AudioItem.TrackType.ASSET);
        List<String> heard = listen("com.EltaLio.SetRingtoneService.", null, "RINGTONE_SET", "ERROR");
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
        // Each of the three sound types must end with a default URI set for that type.
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            // The intent the screen's setItemAsSound sends.
            service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                    .putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM", track)
                    .putExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", type));
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
        // A live stream item, sent without a ringtone type, must come back as ERROR rather than
        // RINGTONE_SET.
        service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.TrackType.LIVE_STREAM)));
        // Idles the main looper so the broadcasts from the four requests reach the receiver before
        // the list is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), heard);
        // Ringtone and alarm get different URIs, so each type got its own entry.
        assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTrackIsDownloadedIntoTheCacheAndDeleted() throws Exception {
        String uri = serve("/episode.mp3", "audio/mpeg", "ID3 not really an mp3") + "/episode.mp3";
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The intents the screen's download and delete actions send while the cache is unbound.
        cache.onStartCommand(new Intent("com.EltaLio.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.EltaLio.extra.FROM_URI", uri).putExtra("com.EltaLio.extra.AUTOPLAY", false), 0, 1);
        // The download is queued but FileDownloader has not run yet, so the item is QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);
        runFileDownloader();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        final File file = new File(cache.getFilePath(uri));
        // The cached file holds the served body byte for byte.
        assertEquals("ID3 not really an mp3", new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));

        cache.onStartCommand(new Intent("com.EltaLio.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra("com.EltaLio.extra.FROM_URI", uri), 0, 2);
        // The delete is awaited rather than asserted at once; the item returns to READY, and its
        // file and downloaded flag are gone.
        AudioScreens.await("deleted", () -> cache.getItem(uri).state == CacheItem.CacheState.READY);
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).downloaded);
    }

    /**
     * Runs the FileDownloader on what the cache asked of it: a cancel reaches it on the main thread
     * (onStartCommand) before its worker gets to the queued downloads.
     */
    private void runFileDownloader() {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        List<Intent> downloads = new ArrayList<Intent>();
        // Takes every intent started for FileDownloader: those with an action go to onStartCommand
        // at once, while those without wait, in the order the comment above describes.
        for (Intent intent; (intent = nextStartedService(FileDownloader.class)) != null; ) {
            if (intent.getAction() != null) downloader.onStartCommand(intent, 0, 1);
            else downloads.add(intent);
        }
        // The queued downloads run on the test thread, then the main looper is idled so their
        // broadcasts are delivered.
        for (Intent intent : downloads) downloader.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void thePlaylistManagerLoadsExpandsSavesAndCancels() {
        // Listens for every playlist manager outcome and records the STATUS extra when it has one.
        List<String> heard = listen(PM + "broadcast.", PM_EXTRA + "STATUS",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
        openScreen();
        row(screen, 0).performClick();
        deliverTo(player);
        Playlist shown = player.getPlaylist();
        Audio102178_PlaylistManager manager = Robolectric.buildIntentService(Audio102178_PlaylistManager.class).create().get();
        // What the screen's savePlaylistFile, startPlaylistLoad and expandPlaylist send.
        Audio102178_PlaylistManager.setCurrentPlaylist(shown);
        // setCurrentPlaylist above hands the player's playlist to the manager; saving and loading
        // it back must give the same playlist of 3 tracks with Tone E third.
        manager.onHandleIntent(new Intent(PM + "action.SAVE").putExtra(PM_EXTRA + "FILENAME", "Audio102178_playlist.json"));
        manager.onHandleIntent(new Intent(PM + "action.LOAD").putExtra(PM_EXTRA + "FILENAME", "Audio102178_playlist.json"));
        Playlist loaded = Audio102178_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(shown));
        assertEquals(3, loaded.size());
        assertEquals("Tone E", loaded.getItem(2).title);
        // Expanding from the screen's four resource arrays with SAVE_AFTER_EXPANDING gives
        // PLAYLIST_EXPANDED and a second PLAYLIST_SAVED, a playlist owned by Audio102178, and
        // SAVED as the status read back.
        manager.onHandleIntent(new Intent(PM + "action.EXPAND")
                .putExtra(PM_EXTRA + "FILES_RES_ID", R.array.Audio102178_track_files)
                .putExtra(PM_EXTRA + "TITLES_RES_ID", R.array.Audio102178_track_titles)
                .putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio102178_track_descriptions)
                .putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio102178_track_types)
                .putExtra(PM_EXTRA + "FILENAME", "Audio102178_playlist.json")
                .putExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(3, Audio102178_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(Audio102178.class.getName(), Audio102178_PlaylistManager.getCurrentPlaylist().ownerClassName);
        assertEquals(PlaylistStatus.SAVED, Audio102178_PlaylistManager.readStatus(screen));
        // A file name is missing
        manager.onHandleIntent(new Intent(PM + "action.LOAD"));
        manager.onHandleIntent(new Intent(PM + "action.SAVE"));
        // The cancel goes through onStartCommand, so the load handled after it reports
        // CANCELLED_LOADING instead of loading.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PM + "action.LOAD").putExtra(PM_EXTRA + "FILENAME", "Audio102178_playlist.json"));
        ShadowLooper.idleMainLooper();
        // Heard in order: save, load, expand and its save, then an error status for the load and
        // the save missing a file name, then the cancelled load.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR CANCELLED_LOADING"), heard);
    }

    @Test
    public void aPlayRequestWaitingForAPlaylistPlaysFromItsExpandedTracks() {
        Audio102178_PlaylistManager manager = Robolectric.buildIntentService(Audio102178_PlaylistManager.class).create().get();
        // The current playlist has id "waiting" and no tracks yet; the play request for its index
        // 2 is sent before the expansion below gives it 3.
        Audio102178_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("waiting", "Waiting").build());
        player.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "waiting").putExtra(AudioService.EXTRA_TRACK_INDEX, 2), 0, 1);
        manager.onHandleIntent(new Intent(PM + "action.EXPAND")
                .putExtra(PM_EXTRA + "FILES_RES_ID", R.array.Audio102178_track_files)
                .putExtra(PM_EXTRA + "TITLES_RES_ID", R.array.Audio102178_track_titles)
                .putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio102178_track_descriptions)
                .putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio102178_track_types));
        ShadowLooper.idleMainLooper();
        assertEquals(3, player.getPlaylist().size());
        // After the expansion the player holds the 3 tracks and plays index 2, Tone E, so the
        // waiting request was kept.
        assertEquals("Tone E", player.getCurrentItem().title);
    }

    // The rules the jobs rest on

    @Test
    public void playlistOrderFollowsRepeatAndShuffle() {
        Playlist playlist = new Playlist.PlaylistBuilder("test", "test").addTracks(
                new String[] { "a", "b", "c", "d" }, null, null, new String[] { "asset", "asset", "asset", "asset" }).build();
        // At the last of four tracks with repeat OFF, a completed track has no next; ALL_TRACKS
        // wraps 3 to 0, and previous wraps 0 back to 3.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 when a track completes but still moves to 2 on a manual skip.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Starting from index 2 in a shuffled order, walking next until it returns false must
        // visit all four indices.
        playlist.shuffle();
        HashSet<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) played.add(playlist.getCurrentIndex());
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), played);
        assertFalse(playlist.hasSameOrder(null));
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void aPodcastFeedExpandsIntoItsEpisodes() throws Exception {
        // The screen's arrays hold no podcast entry, so they are not expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio102178_track_types, R.array.Audio102178_track_files));
        // The feed has three items, one without an enclosure; the second served path is an HTML
        // page, not a feed.
        String base = serve("/feed.xml", "application/rss+xml", "<rss><channel><title>Tones</title>"
                + "<item><title>One</title><description>first</description><pubDate>Mon, 02 Mar 2026 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\"/></item></channel></rss>",
                "/page.html", "text/html", "<html><body><p>Not a feed</p></body></html>");
        Playlist playlist = new Playlist.PlaylistBuilder("feed", "Feed").addTracks(
                new String[] { "Audio102178/tone_a.wav", base + "/feed.xml" }, new String[] { "Tone A", "" },
                new String[] { "", "" }, new String[] { "asset", "podcast" }).build();
        // The asset plus the two episodes with enclosures make 3; the item without audio is
        // dropped.
        assertEquals(3, playlist.size());
        assertEquals("http://127.0.0.1/one.mp3", playlist.getUri(1));
        assertEquals("One", playlist.getItem(1).title);
        // The year is taken from the episode's pubDate, and the album from the channel title even
        // for an episode with no date.
        assertEquals("2026", playlist.getItem(1).year);
        assertEquals("Tones", playlist.getItem(2).album);
        // A feed path the server answers with 404, and a page that is HTML, each make build return
        // null.
        assertNull(new Playlist.PlaylistBuilder("feed", "Feed").addTracks(new String[] { base + "/gone.xml" },
                null, null, new String[] { "podcast" }).build());
        assertNull(new Playlist.PlaylistBuilder("feed", "Feed").addTracks(new String[] { base + "/page.html" },
                null, null, new String[] { "podcast" }).build());
    }

    @Test
    public void theEndOfATrackStopsRepeatsOrMovesOnByTheRepeatMode() {
        openScreen();
        // Row 2 is Tone E, the last track; 1100 ms of main-looper time lets it end, and with the
        // repeat mode the player starts with, it stops.
        row(screen, 2).performClick();
        deliverTo(player);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(player.isStopped());
        // One click sets repeat-one, so the track restarts and Tone E keeps playing.
        click(R.id.indicator_repeat);
        row(screen, 2).performClick();
        deliverTo(player);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(player.isPlaying());
        assertEquals("Tone E", player.getCurrentItem().title);
        // A second click sets ALL_TRACKS, so the end of Tone E, the last track, wraps to Tone A.
        click(R.id.indicator_repeat);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Tone A", player.getCurrentItem().title);
    }

    @Test
    public void theLoaderTellsStaleAndMissingFiles() throws Exception {
        // Only load outcomes are listened for, so the SAVE below adds nothing to the list.
        List<String> heard = listen(PM + "broadcast.", PM_EXTRA + "STATUS", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED");
        Audio102178_PlaylistManager manager = Robolectric.buildIntentService(Audio102178_PlaylistManager.class).create().get();
        Audio102178_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "p").build());
        manager.onHandleIntent(new Intent(PM + "action.SAVE").putExtra(PM_EXTRA + "FILENAME", "old.json"));
        // Waits 20 ms so the saved file is older than the 10 ms MAX_AGE_MILLISECS of the next
        // load, which must report STALE.
        Thread.sleep(20);
        manager.onHandleIntent(new Intent(PM + "action.LOAD").putExtra(PM_EXTRA + "FILENAME", "old.json")
                .putExtra(PM_EXTRA + "MAX_AGE_MILLISECS", 10L));
        // The intent built by createLoadIntent loads the same file, while a file never saved
        // reports NOT_FOUND.
        manager.onHandleIntent(Audio102178_PlaylistManager.createLoadIntent(app, "old.json"));
        manager.onHandleIntent(new Intent(PM + "action.LOAD").putExtra(PM_EXTRA + "FILENAME", "none.json"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
    }

    @Test
    public void theCacheTellsErrorsCancelsAndTracksItAlreadyHas() throws Exception {
        String base = serve("/a.mp3", "audio/mpeg", "audio", "/login.mp3", "text/html", "<html>log in</html>");
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A 404 and a body served as text/html both end in ERROR; the path is the assertion
        // message.
        for (String path : new String[] { "/missing.mp3", "/login.mp3" }) {
            cache.downloadFile(base + path);
            runFileDownloader();
            assertEquals(path, CacheItem.CacheState.ERROR, cache.getItem(base + path).state);
        }
        cache.downloadFile(base + "/a.mp3");
        // The cancel reaches FileDownloader before its worker does, so the queued download ends
        // CANCELLED; asking again then downloads it.
        cache.cancelDownload(base + "/a.mp3");
        runFileDownloader();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(base + "/a.mp3").state);
        cache.downloadFile(base + "/a.mp3");
        runFileDownloader();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(base + "/a.mp3").state);
        // Asking for a track already downloaded returns true and sets it READY; an empty URI
        // returns false.
        assertTrue(cache.downloadFile(base + "/a.mp3"));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(base + "/a.mp3").state);
        assertFalse(cache.downloadFile(""));
        // Neither a track it already has nor an empty URI leaves the service in the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aStreamStatusIsReadFromItsServerAndAFailedLookupGivesNothing() throws Exception {
        // The status page is one comma-separated line: the six numbers fill the fields in the
        // order checked below, and the rest, commas included, is the song title.
        String base = serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song, with comma</body></html>");
        final List<TrackInfo> results = new ArrayList<TrackInfo>();
        // Only onTrackInfo is given, so the default onError reports each failure as a null result.
        TrackInfoListener listener = info -> results.add(info);
        // The stream's address ends in /;stream.mp3, and its status is read from /7.html on the
        // same server.
        new Downloader(listener).execute(base + "/;stream.mp3");
        AudioScreens.await("status", () -> results.size() == 1);
        TrackInfo status = results.get(0);
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(status.currentListeners, status.status,
                status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate));
        assertEquals("Song, with comma", status.getSongTitle());

        // With its only context removed, the server answers every request with 404, so the second
        // status lookup fails.
        server.removeContext("/");
        new Downloader(listener).execute(base + "/;stream.mp3");
        // Makes the retriever throw for that address with an empty header map, the form
        // StreamInfoTask uses for http, so its lookup fails with -2.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/x.mp3", new java.util.HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        new StreamInfoTask(listener).execute(base + "/x.mp3");
        // Both failed lookups add null, so their order does not matter and only the count is
        // awaited.
        AudioScreens.await("failed lookups", () -> results.size() == 3);
        assertNull(results.get(1));
        assertNull(results.get(2));
    }
}
