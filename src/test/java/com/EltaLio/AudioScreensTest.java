/*
 * Robolectric tests that run every audio screen the launcher lists, and named subsets of them,
 * through the AudioScreens helpers, checking playback, context menus, track info dialogs and
 * toasts, sharing, playlist managers, cache sync tasks and recreation. Most tests loop over screen
 * names: each screen is opened from the launcher or restored from a Bundle, then driven by clicks,
 * menu picks or showDialog(GETTING_INFO). The main looper is advanced through deliverTo, await or
 * idleFor, so the intents a screen starts and the results of its background work land before the
 * asserts. Each test gets a fresh app and player from the @Before method, and the @After method
 * resets DataSource so tags registered by one test don't reach the next.
 */
package com.EltaLio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.EltaLio.AudioScreens.GETTING_INFO;
import static com.EltaLio.AudioScreens.address;
import static com.EltaLio.AudioScreens.await;
import static com.EltaLio.AudioScreens.connect;
import static com.EltaLio.AudioScreens.contextMenu;
import static com.EltaLio.AudioScreens.deliverTo;
import static com.EltaLio.AudioScreens.dialogText;
import static com.EltaLio.AudioScreens.field;
import static com.EltaLio.AudioScreens.nextStartedService;
import static com.EltaLio.AudioScreens.open;
import static com.EltaLio.AudioScreens.pending;
import static com.EltaLio.AudioScreens.restore;
import static com.EltaLio.AudioScreens.row;
import static com.EltaLio.AudioScreens.selectContextItem;
import static com.EltaLio.AudioScreens.serve;
import static com.EltaLio.AudioScreens.setField;
import static com.EltaLio.AudioScreens.showsTrackInfo;
import static com.EltaLio.AudioScreens.tagToneA;
import static com.EltaLio.AudioScreens.text;
import static com.EltaLio.AudioScreens.tracks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every audio screen the launcher lists, each opened from it, and the branches only some screens have. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /** The screens that offer a track as ringtone, notification sound and alarm. */
    private static final List<String> SOUNDS = Arrays.asList("Audio102254", "Audio102258", "Audio102259", "Audio102262",
            "Audio102268", "Audio102273", "Audio102275", "Audio102278", "Audio102282", "Audio102284", "Audio102612", "Audio102665");

    /**
     * The application context: RingtoneManager reads and permission grants go through it, and it
     * is the context for the autoplay intents.
     */
    private Application app;
    /**
     * The service instance that deliverTo hands the screens' started intents to. Tests also call
     * its onStartCommand directly with pause and stop actions to change its state without a
     * screen.
     */
    private AudioService player;

    /**
     * Runs before each test, so every test starts from the player that Start.startAudio returns.
     */
    @Before
    public void startAudio() {
        app = RuntimeEnvironment.getApplication();
        player = Start.startAudio();
    }

    @After
    public void forgetTags() {
        // Undoes the DataSource setup that tagToneA and addException make, so tags or failures
        // registered for a source in one test don't change what later tests read.
        DataSource.reset();
    }

    // The job: each screen, from the launcher, plays

    @Test
    public void eachScreenOpensFromTheLauncherAndPlaysItsFirstTrack() {
        // The names come from the launcher's " Audio" entries, the same list every later loop
        // walks.
        List<String> screens = AudioScreens.all();
        // The list is the message, so a wrong count shows which screens were found.
        assertEquals(screens.toString(), 61, screens.size());
        for (String name : screens) {
            Activity screen = open(name);
            // A screen's title is its launcher name plus " Audio", which ties each opened screen
            // back to its entry.
            assertEquals(name, name + " Audio", screen.getTitle().toString());
            // Each screen lists the same three tracks, and the next assert checks their order: row
            // 0 is Tone A, row 1 Tone C, row 2 Tone E.
            assertEquals(name, 3, tracks(screen).getAdapter().getItemCount());
            for (int i = 0; i < 3; i++) {
                TextView title = (TextView) row(screen, i).findViewById(R.id.title);
                assertEquals(name, new String[] { "Tone A", "Tone C", "Tone E" }[i], title.getText().toString());
            }
            // Before any tap the title shows this placeholder, not the first track.
            assertEquals(name, "No track selected", text(screen, R.id.track_title));

            // The click only starts intents. deliverTo hands them to the player and idles the
            // looper, so the screen's views update before the asserts.
            row(screen, 0).performClick();
            deliverTo(player);
            assertTrue(name, player.isPlaying());
            assertEquals(name, "Tone A", player.getCurrentItem().title);
            // The playlist's owner is the screen's fully qualified class name, which proves the
            // player took this screen's playlist and not one left from an earlier screen.
            assertEquals(name, "com.EltaLio." + name, player.getPlaylist().ownerClassName);
            assertEquals(name, "Tone A", text(screen, R.id.track_title));
            assertEquals(name, "0:01", text(screen, R.id.time_total));
            assertEquals(name, 1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
            // While playing, row 0 shows its indicator and the screen shows pause in place of
            // play.
            assertEquals(name, View.VISIBLE, row(screen, 0).findViewById(R.id.indicator).getVisibility());
            assertEquals(name, View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(name, View.GONE, screen.findViewById(R.id.play).getVisibility());
            // The next screen starts with the player stopped.
            shadowOf(screen).clickMenuItem(R.id.stop);
            // The stop from the menu is an intent too and needs delivering before isStopped can
            // hold.
            deliverTo(player);
            assertTrue(name, player.isStopped());
        }
    }

    // The branches only some screens have

    @Test
    public void theSoundScreensSetATrackAsRingtoneNotificationSoundOrAlarm() throws Exception {
        // Row 1 is Tone C. SOUNDS screens offer five entries and every other screen offers only
        // Track info and Share.
        for (String name : AudioScreens.all()) {
            List<String> expected = SOUNDS.contains(name)
                    ? Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm", "Share")
                    : Arrays.asList("Track info", "Share");
            assertEquals(name, expected, contextMenu(open(name), 1));
        }
        Robolectric.setupContentProvider(AudioScreens.MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : SOUNDS) {
            Activity screen = open(name);
            // The alarm before the pick, compared afterwards to show it changed.
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            selectContextItem(screen, 1, "Set as alarm");
            // The copy needs the storage permission: the screen asks for it, the user allows it.
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            assertEquals(name, Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_GRANTED });
            // nextStartedService skips intents for other services, such as any for AudioService,
            // and returns null when none was started.
            Intent set = nextStartedService(SetRingtoneService.class);
            assertTrue(name, set != null);
            AudioItem item = set.getParcelableExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM");
            // The item is row 1's track and the type is the picked entry; -1 is only the fallback
            // when the extra is absent.
            assertEquals(name, "Tone C", item.title);
            assertEquals(name, RingtoneManager.TYPE_ALARM, set.getIntExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", -1));
            // Runs the service's work synchronously on the intent the screen built, so the default
            // sounds can be checked right after.
            Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(set);
            // Only the alarm changes; the ringtone default stays unset, so one entry never sets
            // another type.
            assertNotEquals(name, alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            assertNull(name, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        }
        // Once allowed, each entry sets its own sound.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Parallel arrays: entries[i] must produce types[i], for example "Set as notification
        // sound" gives TYPE_NOTIFICATION.
        String[] entries = { "Set as ringtone", "Set as notification sound", "Set as alarm" };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (String name : SOUNDS) {
            Activity screen = open(name);
            for (int i = 0; i < entries.length; i++) {
                selectContextItem(screen, 1, entries[i]);
                Intent intent = nextStartedService(SetRingtoneService.class);
                assertTrue(name + " " + entries[i], intent != null);
                assertEquals(name, types[i], intent.getIntExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", -1));
                AudioItem track = intent.getParcelableExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM");
                assertEquals(name, "Tone C", track.title);
            }
        }
    }

    /**
     * Each screen's Track info dialog is checked against four tags registered for tone_a.wav.
     * Which lists a screen is in decides which of the five dialog fields are expected.
     */
    @Test
    public void theTrackInfoShowsWhatEachScreenTakesFromTheTags() throws Exception {
        // The tags under the item's title; the tag title with the tags (Audio102186: the tag title as
        // description); the tag title and the tags; nothing. The other screens show the tag title
        // under the item's title, without the tags.
        List<String> tags = Arrays.asList("Audio101571", "Audio102186", "Audio102258", "Audio102609", "Audio102613",
                "Audio102623", "Audio102627", "Audio102656");
        // Screens that replace the item's title with the tag title and also show the tags.
        List<String> tagTitle = Arrays.asList("Audio101569", "Audio102275", "Audio102612", "Audio102618", "Audio102626",
                "Audio102642", "Audio102645", "Audio102647", "Audio102650", "Audio102651", "Audio102652", "Audio102654",
                "Audio102663", "Audio102664", "Audio102665");
        // Screens that show only the item's own title and description, with no tags.
        List<String> none = Arrays.asList("Audio102622", "Audio102643", "Audio102648");
        // The four values land in order on TITLE, ARTIST, ALBUM and YEAR for tone_a.wav.
        tagToneA("A440 test tone", "Test Artist", "Test tones", "2026");
        for (String name : AudioScreens.all()) {
            Activity screen = open(name);
            selectContextItem(screen, 0, "Track info");
            // The tags are read off the main thread, so the dialog shows only after the result
            // reaches the main looper; await idles it up to 500 times, 10 ms apart.
            await(name, AudioScreens::showsTrackInfo);
            assertKeptAsShowing(screen);
            // Worked case: Audio102275 is in tagTitle and expects "A440 test tone". Audio102186 is
            // in tags and expects "Tone A". A screen in no list expects "Tone A\n\nA440 test
            // tone".
            String title = tagTitle.contains(name) ? "A440 test tone"
                    : tags.contains(name) || none.contains(name) ? "Tone A" : "Tone A\n\nA440 test tone";
            // Artist, album and year are expected only for tags and tagTitle screens. Elsewhere
            // dialogText gives null, meaning the view is absent or not VISIBLE.
            boolean shown = tags.contains(name) || tagTitle.contains(name);
            String description = name.equals("Audio102186") ? "A440 test tone" : "A short tone on A (440 Hz)";
            assertEquals(name, Arrays.asList(title, shown ? "Test Artist" : null, shown ? "Test tones" : null, shown ? "2026" : null, description),
                    Arrays.asList(dialogText(R.id.title_text), dialogText(R.id.artist_text), dialogText(R.id.album_text),
                            dialogText(R.id.year_text), dialogText(R.id.description_text)));
            // Dismissed so that showsTrackInfo, which looks at the latest dialog, can't pass on
            // this one for the next screen.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /** The screens that name their flag for a restart showingTrackInfo have set it while the dialog shows. */
    private static void assertKeptAsShowing(Activity screen) throws Exception {
        // getDeclaredField throws NoSuchFieldException when the screen has no field by this name,
        // and then nothing is checked. A field that exists must hold Boolean true, or the assert
        // fails.
        try {
            assertEquals(screen.getClass().getSimpleName(), true, field(screen, "showingTrackInfo"));
        } catch (NoSuchFieldException e) {
            // The screen names it its own way.
        }
    }

    @Test
    public void aTrackInfoRequestForAMissingOrLostTrackIsToldTheScreensOwnWay() throws Exception {
        // An asset path that is not among the app's assets, so reading its tags fails.
        AudioItem missing = new AudioItem("Audio102178/missing.wav", "Missing", "Not there", AudioItem.TrackType.ASSET);
        // screen, the toast for a track missing from the app (null: the track's own info instead),
        // the toast when the progress dialog comes back, as after a restart, without its track
        String[][] cases = {
                { "Audio101571", null, "Unable to get the track info" },
                { "Audio101579", null, "No track is playing" },
                { "Audio102186", "Could not get the selected track", null },
                { "Audio102254", "Unable to read the track's tags", "The track was not found" },
                { "Audio102258", null, "Unable to get the track info" },
                { "Audio102278", "Could not get the selected track", "Could not get the selected track" },
                { "Audio102282", "Unable to read the track from the app\n\nAudio102178/missing.wav", "The track has no address to read" },
                { "Audio102611", "Unable to read the track's tags", "Could not read the track info" },
                { "Audio102613", null, "Unable to get the track info" },
                { "Audio102620", "Missing: track info unavailable", "track info unavailable" },
                { "Audio102623", null, "Unable to get the track info" },
                { "Audio102627", null, "Unable to get the track info" },
                { "Audio102644", "Unable to open the track", null },
                { "Audio102646", "Could not read the track's info", "Could not get the track" },
        };
        // Each case has three entries: the screen; the toast when the pending item is missing, or
        // null when the dialog shows the item's own title and description; and the toast when the
        // progress dialog comes back with no pending item, which is null for Audio102186 and
        // Audio102644.
        for (String[] c : cases) {
            // Both are reset so that the latest toast and dialog can only come from this case.
            ShadowToast.reset();
            ShadowDialog.reset();
            // The saved state carries the missing item under "GettingTrackInfo", as if the screen
            // had been asking when it was destroyed. showDialog then brings the progress dialog
            // back, the way Android recreates it.
            Activity screen = restore(c[0], pending(new Bundle(), missing)).get();
            screen.showDialog(GETTING_INFO);
            // With no toast expected, the dialog falls back to the AudioItem's own fields,
            // "Missing" and "Not there", and no toast shows.
            if (c[1] == null) {
                await(c[0], AudioScreens::showsTrackInfo);
                assertKeptAsShowing(screen);
                assertEquals(c[0], "Missing", dialogText(R.id.title_text));
                assertEquals(c[0], "Not there", dialogText(R.id.description_text));
                assertNull(c[0], ShadowToast.getTextOfLatestToast());
            } else {
                // The toast text must match exactly; comparing c[1] first keeps a null latest
                // toast from throwing.
                await(c[0], () -> c[1].equals(ShadowToast.getTextOfLatestToast()));
                // A screen that reports a failure by toast leaves no track info dialog showing.
                assertFalse(c[0], showsTrackInfo());
            }
            ShadowToast.reset();
            // An empty Bundle leaves no pending item. The answer is expected after a single idle
            // of the looper, with no wait on background work.
            restore(c[0], new Bundle()).get().showDialog(GETTING_INFO);
            ShadowLooper.idleMainLooper();
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aTrackWhoseTagsCannotBeReadIsToldTheScreensOwnWay() throws Exception {
        // With no values, tagToneA registers an exception for tone_a.wav, so every tag read of it
        // fails.
        tagToneA();
        // Each pair is a screen and the toast it shows when its read of tone_a.wav's tags fails.
        for (String[] c : new String[][] { { "Audio102611", "Could not read the track info" },
                { "Audio102644", "The track's info can't be read" } }) {
            selectContextItem(open(c[0]), 0, "Track info");
            await(c[0], () -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(c[0], showsTrackInfo());
        }
        // Audio102611 reads a file's tags another way, to the same end.
        String file = "/sdcard/unreadable.mp3";
        // The same failure for a file path, read from a DataSource built from the path itself
        // rather than from an asset offset.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException("not audio"));
        ShadowToast.reset();
        // A FILE track restored as pending, so Audio102611 reads it through its file branch.
        restore("Audio102611", pending(new Bundle(), new AudioItem(file, "File", "", AudioItem.TrackType.FILE))).get()
                .showDialog(GETTING_INFO);
        await("Audio102611 file", () -> "Could not read the track info".equals(ShadowToast.getTextOfLatestToast()));

        // Audio102655: the error stands in the title for three seconds, then a toast repeats it.
        ShadowToast.reset();
        // At first the error shows in track_title, with no toast; only after 3000 ms of looper
        // time does the toast appear. No track info dialog shows at any point.
        final Activity told = open("Audio102655");
        selectContextItem(told, 0, "Track info");
        await("Audio102655", () -> "Unable to get the track info".equals(text(told, R.id.track_title)));
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));

        // Audio102656 leaves it unshown.
        final Activity quiet = open("Audio102656");
        // The count before the request, so a toast shown at any later time makes the final assert
        // fail.
        int toasts = ShadowToast.shownToastCount();
        selectContextItem(quiet, 0, "Track info");
        // Waits until the screen's infoTask field reads null, which the test takes as the request
        // having finished.
        await("Audio102656", () -> field(quiet, "infoTask") == null);
        // Runs the looper for 3000 ms, the delay after which Audio102655 showed its toast, so a
        // delayed toast would also be caught.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgainByTheScreensThatRememberIt() throws Exception {
        // Screens that keep a failed status page address across a restart and do not request it
        // again.
        List<String> remember = Arrays.asList("Audio101571", "Audio102258", "Audio102268", "Audio102275", "Audio102278",
                "Audio102609", "Audio102611", "Audio102613", "Audio102621", "Audio102623", "Audio102626", "Audio102627",
                "Audio102629", "Audio102633", "Audio102638", "Audio102641", "Audio102643", "Audio102646", "Audio102647",
                "Audio102650", "Audio102657");
        // These close the progress without track info.
        List<String> noInfo = Arrays.asList("Audio102262", "Audio102644");
        // Counts every request the server gets. It answers 404 with -1, meaning no body, so each
        // status page request fails.
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = serve(exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            // A LIVE_STREAM item whose address is the local server, so each status page request
            // the screen makes reaches the counter.
            AudioItem live = new AudioItem(address(server) + "/live", "Live", "", AudioItem.TrackType.LIVE_STREAM);
            for (String name : AudioScreens.all()) {
                // Reset per screen, so the counts below cover only this screen's requests.
                requests.set(0);
                ActivityController<? extends Activity> first = restore(name, pending(new Bundle(), live));
                askTrackInfo(first.get(), noInfo.contains(name));
                // The first screen makes exactly one request for the stream.
                assertEquals(name, 1, requests.get());
                // Asked again by the screen restarted from its saved state.
                Bundle state = new Bundle();
                // The first screen's state is saved and the pending item is put back, so the
                // second screen is asked for the same stream.
                first.saveInstanceState(state);
                askTrackInfo(restore(name, pending(state, live)).get(), noInfo.contains(name));
                // Worked numbers: screens in remember stay at 1 because the saved state keeps the
                // failure, and the others ask again and reach 2.
                assertEquals(name, remember.contains(name) ? 1 : 2, requests.get());
            }
        } finally {
            // Stopped with no delay, and inside finally so that a failed assert does not leave the
            // port bound.
            server.stop(0);
        }
    }

    /** Asks for the pending track's info: the track info dialog shows the stream's own title, or the progress closes. */
    private static void askTrackInfo(final Activity screen, boolean closesWithoutInfo) throws Exception {
        // The simple class name is the screen's launcher name, used as the message for every
        // assert.
        String name = screen.getClass().getSimpleName();
        ShadowDialog.reset();
        ShadowToast.reset();
        // Shows the progress dialog, which makes the screen ask for the pending item's info.
        screen.showDialog(GETTING_INFO);
        if (closesWithoutInfo) {
            // For noInfo screens, the progress dialog being gone, as getDialogById sees it, marks
            // the end of the request.
            await(name, () -> shadowOf(screen).getDialogById(GETTING_INFO) == null);
            assertFalse(name, showsTrackInfo());
            // The failed address is no message.
            assertFalse(name, String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("http"));
        } else {
            // Other screens show the track info dialog with the item's own title, "Live", since
            // the status page failed.
            await(name, AudioScreens::showsTrackInfo);
            assertEquals(name, "Live", dialogText(R.id.title_text));
        }
    }

    @Test
    public void theTrackInfoOfAnAppTrackComesBackBeforeTheExpandablePlaylistHasLoaded() throws Exception {
        // The app's own tone_a.wav, which needs no playlist to be read.
        AudioItem tone = new AudioItem("Audio102178/tone_a.wav", "Tone A", "", AudioItem.TrackType.ASSET);
        for (String name : AudioScreens.all()) {
            Activity screen = restore(name, pending(new Bundle(), tone)).get();
            // Recreated with the progress dialog showing: an expandable playlist arrives later.
            setField(screen, name.equals("Audio102657") ? "mPlaylist" : "playlist", null);
            screen.showDialog(GETTING_INFO);
            await(name, AudioScreens::showsTrackInfo);
        }
    }

    @Test
    public void shareSendsTheTrackAndSomeScreensNameTheAlbumBeforeTheArtist() {
        // Screens whose share text puts the album before the artist.
        List<String> albumFirst = Arrays.asList("Audio102190", "Audio102254", "Audio102259", "Audio102262", "Audio102282",
                "Audio102604", "Audio102609", "Audio102611", "Audio102616", "Audio102621", "Audio102623", "Audio102625",
                "Audio102628", "Audio102630", "Audio102631", "Audio102633", "Audio102635", "Audio102638", "Audio102644",
                "Audio102647", "Audio102648", "Audio102653", "Audio102664");
        for (String name : AudioScreens.all()) {
            Activity screen = open(name);
            selectContextItem(screen, 0, "Share");
            // The share starts an ACTION_SEND activity; the text names only the title while the
            // item has no artist, album or year.
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_SEND, send.getAction());
            assertEquals(name, "Listening to Tone A", send.getStringExtra(Intent.EXTRA_TEXT));

            // The tags are set on the adapter's item 0, then the share is asked again, and the
            // text must now include them.
            AudioItem item = ((PlaylistAdapter) tracks(screen).getAdapter()).getItem(0);
            item.artist = "Ann";
            item.album = "Best Of";
            item.year = "1999";
            selectContextItem(screen, 0, "Share");
            send = shadowOf(screen).getNextStartedActivity();
            // Worked case: Audio102254 gives "(Best Of, Ann, 1999)", and a screen not listed gives
            // "(Ann, Best Of, 1999)".
            assertEquals(name, albumFirst.contains(name) ? "Listening to Tone A (Best Of, Ann, 1999)" : "Listening to Tone A (Ann, Best Of, 1999)",
                    send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void eachPlaylistManagerCancelsItsExpansionWhenDestroyed() throws Exception {
        for (String name : AudioScreens.all()) {
            // Each screen has a Service named after it with the "_PlaylistManager" suffix;
            // Class.forName throws if one is missing.
            Class<? extends android.app.Service> type = Class.forName("com.EltaLio." + name + "_PlaylistManager").asSubclass(android.app.Service.class);
            // Created before the fields are set, so onCreate can't replace the builder the test
            // puts in.
            android.app.Service manager = Robolectric.buildService(type).create().get();
            Playlist.PlaylistBuilder waiting = new Playlist.PlaylistBuilder("p", "p");
            // Every declared PlaylistBuilder field gets the same builder, so whichever field the
            // manager uses, its onDestroy must cancel it.
            for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                if (f.getType() == Playlist.PlaylistBuilder.class) setField(manager, f.getName(), waiting);
            }
            manager.onDestroy();
            assertTrue(name, waiting.isCancelled());
        }
    }

    @Test
    public void theCacheSyncKeepsADownloadedTrackOnlyOnWifi() throws Exception {
        // The storage is mounted either way: Wi-Fi alone decides.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Cast to the concrete screen so the test can build its inner CacheSyncTask.
        Audio102284 screen = (Audio102284) open("Audio102284");
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The test binds the cache service itself, in place of the screen binding it.
        setField(screen, "audioCacheService", cache);
        String uri = ((PlaylistAdapter) tracks(screen).getAdapter()).getItem(0).uri;
        // A real empty file at the path the map derives for the track, recorded as the track's
        // path, so only the network decides the downloaded flag.
        AudioCacheMap map = (AudioCacheMap) field(cache, "cache");
        File file = new File(map.createPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath(uri, file.getPath());
        // Built from the screen as an inner class instance, with its activity field set by hand,
        // then run synchronously through doInBackground.
        Audio102284.CacheSyncTask sync = screen.new CacheSyncTask();
        sync.activity = screen;
        // The false pass runs first, and downloaded is set again before each pass, so every pass
        // starts from true: Wi-Fi keeps it true and mobile clears it.
        for (boolean wifi : new boolean[] { false, true }) {
            connect(wifi);
            cache.setItemDownloaded(uri, true);
            sync.doInBackground();
            assertEquals("on Wi-Fi: " + wifi, wifi, cache.getItem(uri).downloaded);
        }
    }

    @Test
    public void theCacheSyncStartsAQueuedDownloadOnlyOnWifi() throws Exception {
        Audio102661 screen = (Audio102661) open("Audio102661");
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screen's own tracks are assets, which are never downloaded: a web track is queued instead.
        String uri = "http://127.0.0.1:9/one.mp3";
        // A one-track playlist built from the uri, which is queued in the cache in the loop below.
        Playlist web = new Playlist.PlaylistBuilder("web", "web").addTracks(new String[] { uri }, null, null,
                new String[] { "url" }).build();
        // The test sets the cache service, the player and the web playlist on the screen by field
        // name.
        Object[][] bindings = { { "audioCacheService", cache }, { "audioService", player }, { "playlist", web } };
        for (Object[] binding : bindings) setField(screen, (String) binding[0], binding[1]);
        Audio102661.CacheSyncTask sync = screen.new CacheSyncTask();
        sync.activity = screen;
        for (boolean wifi : new boolean[] { false, true }) {
            connect(wifi);
            // Queued again before each pass, so the Wi-Fi pass has a queued track even after the
            // mobile pass.
            cache.setItemStatus(uri, CacheItem.CacheState.QUEUED);
            sync.doInBackground(new Object[0]);
            // A FileDownloader intent is started only on Wi-Fi; on mobile, nextStartedService
            // finds none and returns null.
            assertEquals("on Wi-Fi: " + wifi, wifi, nextStartedService(FileDownloader.class) != null);
        }
    }

    // Recreation and leaving

    @Test
    public void aScreenRecreatedLeavesItsAutoplayTrackPlayingOrPaused() {
        for (String name : AudioScreens.all()) {
            // The extra asks the screen to play track 1, which is Tone C, as the next assert
            // checks.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(Start.screenClass(name),
                    new Intent(app, Start.screenClass(name)).putExtra("AutoPlayTrack", 1)).setup();
            ShadowLooper.idleMainLooper();
            deliverTo(player);
            assertEquals(name, "Tone C", player.getCurrentItem().title);
            // After the seek and a recreation, the track keeps playing from at least position 500,
            // so recreation does not restart it from the start.
            player.seekTo(500);
            screen.recreate();
            ShadowLooper.idleMainLooper();
            deliverTo(player);
            assertTrue(name, player.isPlaying());
            assertTrue(name, player.getPosition() >= 500);
            // Paused, then recreated: the screen must leave the player paused and not resume it.
            player.onStartCommand(new Intent(player.getPauseAction()), 0, 1);
            screen.recreate();
            ShadowLooper.idleMainLooper();
            deliverTo(player);
            assertTrue(name, player.isPaused());
            // Stopped so that the next screen starts with an idle player.
            player.onStartCommand(new Intent(player.getStopAction()), 0, 1);
        }
    }

    @Test
    public void aScreenLeftWhilePausedStopsBlinkingItsTime() {
        for (String name : AudioScreens.all()) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(Start.screenClass(name)).setup();
            ShadowLooper.idleMainLooper();
            // The first row plays, then is paused, and the looper is idled so the screen shows its
            // paused state.
            row(screen.get(), 0).performClick();
            deliverTo(player);
            player.onStartCommand(new Intent(player.getPauseAction()), 0, 1);
            ShadowLooper.idleMainLooper();
            View time = screen.get().findViewById(R.id.time_current);
            screen.pause().stop().destroy();
            // The visibility after destroy. After one blink interval it must be the same, so the
            // destroyed screen no longer toggles its time.
            int shown = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
            assertEquals(name, shown, time.getVisibility());
            // Stopped so that the next screen starts with an idle player.
            player.onStartCommand(new Intent(player.getStopAction()), 0, 1);
        }
    }
}
