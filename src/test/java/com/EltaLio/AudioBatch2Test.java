package com.EltaLio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioBatch2Test {

    private static final String[] SCREENS = { "Audio102284", "Audio102604", "Audio102609", "Audio102611",
            "Audio102612", "Audio102613", "Audio102616", "Audio102618", "Audio102620", "Audio102621",
            "Audio102622", "Audio102623", "Audio102625", "Audio102626", "Audio102627" };

    private Application app;
    private AudioService player;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        player = Start.startAudio();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        if (server != null) server.stop(0);
    }

    /** Opens the screen from the launcher, as a tap on its entry does. */
    private Activity openScreen(String name) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        for (int i = 0; i < launcher.screenList.getCount(); i++) {
            if ((name + " Audio").equals(launcher.screenList.getItemAtPosition(i))) {
                shadowOf(launcher.screenList).performItemClick(i);
            }
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(name, "com.EltaLio." + name, next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(cls, next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static RecyclerView tracks(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Activity screen, int position) {
        return tracks(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Hands the intents the app started to the AudioService, as Android would. */
    private void deliverToPlayer() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                player.onStartCommand(intent, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The entries of the context menu a long press on the row opens. */
    private static List<String> contextMenu(Activity screen, int position) {
        row(screen, position).performLongClick();
        android.widget.Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) titles.add(items.getItem(i).toString());
        return titles;
    }

    private static void selectContextItem(Activity screen, int position, String title) {
        List<String> titles = contextMenu(screen, position);
        assertTrue(titles.toString(), titles.contains(title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(title));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds: background tasks report there. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** A field of a screen; each screen names its track info fields its own way. */
    private static Object field(Activity screen, String name) throws Exception {
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** Asks the screen for the track info of an item, as its context menu does for a row. */
    private static void requestTrackInfo(Activity screen, String pendingField, AudioItem item) throws Exception {
        Field f = screen.getClass().getDeclaredField(pendingField);
        f.setAccessible(true);
        f.set(screen, item);
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
    }

    private static String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? null : ((TextView) view).getText().toString();
    }

    // The job: each screen, from the launcher, plays

    @Test
    public void eachScreenOpensFromTheLauncherAndPlaysItsFirstTrack() throws Exception {
        for (String name : SCREENS) {
            Activity screen = openScreen(name);
            assertEquals(name, name + " Audio", screen.getTitle().toString());
            assertEquals(name, 3, tracks(screen).getAdapter().getItemCount());
            assertEquals(name, "Tone A", ((TextView) row(screen, 0).findViewById(R.id.title)).getText().toString());

            row(screen, 0).performClick();
            deliverToPlayer();
            assertTrue(name, player.isPlaying());
            assertEquals(name, "Tone A", player.getCurrentItem().title);
            assertEquals(name, "com.EltaLio." + name, player.getPlaylist().ownerClassName);
            assertEquals(name, "Tone A", text(screen, R.id.track_title));
            assertEquals(name, "0:01", text(screen, R.id.time_total));
            assertEquals(name, View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(name, View.GONE, screen.findViewById(R.id.play).getVisibility());
        }
    }

    // The branches only some screens have

    @Test
    public void twoScreensOfferTheTrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
        List<String> withSounds = Arrays.asList("Audio102284", "Audio102612");
        for (String name : SCREENS) {
            List<String> expected = withSounds.contains(name)
                    ? Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm", "Share")
                    : Arrays.asList("Track info", "Share");
            assertEquals(name, expected, contextMenu(openScreen(name), 1));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : withSounds) {
            Activity screen = openScreen(name);
            selectContextItem(screen, 1, "Set as alarm");
            // The copy needs the storage permission: the screen asks for it, the user allows it.
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            assertEquals(name, Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_GRANTED });
            Intent set = shadowOf(app).getNextStartedService();
            while (!SetRingtoneService.class.getName().equals(set.getComponent().getClassName())) {
                set = shadowOf(app).getNextStartedService();
            }
            AudioItem item = set.getParcelableExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM");
            assertEquals(name, "Tone C", item.title);
            assertEquals(name, RingtoneManager.TYPE_ALARM, set.getIntExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void theTrackInfoDialogShowsWhatEachScreenTakesFromTheTags() throws Exception {
        // Title and artist the dialog shows for an asset tagged "A440 test tone" by "Test Artist":
        // the stream title under the item's title; the tags; the tags under the tag title; nothing.
        List<String> songTitle = Arrays.asList("Audio102284", "Audio102604", "Audio102611", "Audio102616",
                "Audio102620", "Audio102621", "Audio102625");
        List<String> tags = Arrays.asList("Audio102609", "Audio102613", "Audio102623", "Audio102627");
        List<String> tagTitle = Arrays.asList("Audio102612", "Audio102618", "Audio102626");
        for (final String name : SCREENS) {
            final Activity screen = openScreen(name);
            android.content.res.AssetFileDescriptor asset = screen.getAssets().openFd("Audio102178/tone_a.wav");
            DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
            asset.close();
            DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440 test tone");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");

            selectContextItem(screen, 0, "Track info");
            await(() -> (Boolean) field(screen, "showingTrackInfo"));
            assertTrue(name, ShadowDialog.getLatestDialog().isShowing());
            String title = songTitle.contains(name) ? "Tone A\n\nA440 test tone"
                    : tags.contains(name) ? "Tone A" : tagTitle.contains(name) ? "A440 test tone" : "Tone A";
            assertEquals(name, title, dialogText(R.id.title_text));
            assertEquals(name, tags.contains(name) || tagTitle.contains(name) ? "Test Artist" : null, dialogText(R.id.artist_text));
            assertEquals(name, "A short tone on A (440 Hz)", dialogText(R.id.description_text));
            DataSource.reset();
        }
    }

    @Test
    public void aFailedTrackInfoLookupEndsTheScreensOwnWay() throws Exception {
        AudioItem missing = new AudioItem("Audio102178/missing.wav", "Missing", "Not there", AudioItem.TrackType.ASSET);

        // A toast instead of the dialog.
        Activity screen = openScreen("Audio102611");
        requestTrackInfo(screen, "pendingTrackInfoItem", missing);
        assertEquals("Unable to read the track's tags", ShadowToast.getTextOfLatestToast());
        String file = "/sdcard/unreadable.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException("not audio"));
        requestTrackInfo(screen, "pendingTrackInfoItem", new AudioItem(file, "File", "", AudioItem.TrackType.FILE));
        await(() -> "Could not read the track info".equals(ShadowToast.getTextOfLatestToast()));
        requestTrackInfo(screen, "pendingTrackInfoItem", null);
        assertEquals(3, ShadowToast.shownToastCount());

        screen = openScreen("Audio102620");
        requestTrackInfo(screen, "pendingAudioItem", missing);
        assertEquals("Missing: track info unavailable", ShadowToast.getTextOfLatestToast());

        // The separate listener classes: the dialog with the item's own title, or a toast when
        // nothing was asked for.
        String[][] owners = { { "Audio102613", "pendingTrackInfoItem" }, { "Audio102623", "pendingItem" },
                { "Audio102627", "pendingTrackItem" } };
        for (String[] owner : owners) {
            final Activity ownerScreen = openScreen(owner[0]);
            requestTrackInfo(ownerScreen, owner[1], missing);
            assertTrue(owner[0], (Boolean) field(ownerScreen, "showingTrackInfo"));
            assertEquals(owner[0], "Missing", dialogText(R.id.title_text));
            assertEquals(owner[0], "Not there", dialogText(R.id.description_text));
            ShadowToast.reset();
            requestTrackInfo(ownerScreen, owner[1], null);
            assertEquals(owner[0], "Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        AudioItem live = new AudioItem(stream, "Live", "", AudioItem.TrackType.LIVE_STREAM);

        // screen, its pending item, where it keeps the failed page; then a screen that asks again.
        String[][] screens = { { "Audio102609", "pendingTrackItem", "lastBadHtml" },
                { "Audio102611", "pendingTrackInfoItem", "lastHtmlResponse" },
                { "Audio102621", "trackInfoItem", "lastBadHtml" },
                { "Audio102626", "pendingTrackItem", "lastErrorUrl" },
                { "Audio102613", "pendingTrackInfoItem", "lastBadHtml" },
                { "Audio102623", "pendingItem", "lastBadHtml" },
                { "Audio102627", "pendingTrackItem", "lastErrorHtml" },
                { "Audio102284", "pendingTrackItem", "lastBadPage" } };
        for (String[] s : screens) {
            final Activity screen = openScreen(s[0]);
            requests.set(0);
            for (int ask = 1; ask <= 2; ask++) {
                requestTrackInfo(screen, s[1], live);
                await(() -> (Boolean) field(screen, "showingTrackInfo"));
                assertEquals(s[0], "Live", dialogText(R.id.title_text));
                ShadowDialog.getLatestDialog().cancel();
                ShadowLooper.idleMainLooper();
            }
            boolean remembers = !s[0].equals("Audio102284");
            assertEquals(s[0], remembers ? stream : null, field(screen, s[2]));
            assertEquals(s[0], remembers ? 1 : 2, requests.get());
        }
    }

    @Test
    public void someScreensShareTheAlbumBeforeTheArtist() throws Exception {
        List<String> albumFirst = Arrays.asList("Audio102604", "Audio102609", "Audio102611", "Audio102616",
                "Audio102621", "Audio102623", "Audio102625");
        for (String name : SCREENS) {
            Activity screen = openScreen(name);
            AudioItem item = ((PlaylistAdapter) tracks(screen).getAdapter()).getItem(0);
            item.artist = "Ann";
            item.album = "Best Of";
            item.year = "1999";
            selectContextItem(screen, 0, "Share");
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, albumFirst.contains(name) ? "Listening to Tone A (Best Of, Ann, 1999)" : "Listening to Tone A (Ann, Best Of, 1999)",
                    send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
