package com.EltaLio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioBatch1Test {

    private static final String[] SCREENS = {
            "Audio101432", "Audio101569", "Audio101571", "Audio101579", "Audio102186",
            "Audio102190", "Audio102254", "Audio102258", "Audio102259", "Audio102262",
            "Audio102268", "Audio102273", "Audio102275", "Audio102278", "Audio102282",
    };

    /** The progress dialog of a track info request, and the track info dialog. */
    private static final int GETTING_INFO = 3;
    private static final int TRACK_INFO = 2;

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
        if (server != null) server.stop(0);
        DataSource.reset();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName("com.EltaLio." + name);
    }

    /** Opens the screen from the launcher, as a tap on its entry does. */
    private Activity openFromLauncher(String name) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        for (int i = 0; i < launcher.screenList.getCount(); i++) {
            if ((name + " Audio").equals(launcher.screenList.getItemAtPosition(i))) {
                shadowOf(launcher.screenList).performItemClick(i);
            }
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.EltaLio." + name, next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass(name), next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The screen as Android recreates it from its saved state. */
    private ActivityController<? extends Activity> restore(String name, Bundle state) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass(name)).setup(state);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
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

    /** Long-presses the row and picks the entry of its context menu. */
    private static void selectContextItem(Activity screen, int position, String title) {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        android.widget.Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) titles.add(items.getItem(i).toString());
        assertTrue(titles.toString(), titles.contains(title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(title));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds: background tasks report there. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(what, condition.call());
    }

    private static Dialog trackInfoDialog(Activity screen) {
        Dialog dialog = shadowOf(screen).getDialogById(TRACK_INFO);
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Bundle pending(Bundle state, AudioItem item) {
        state.putParcelable("GettingTrackInfo", item);
        return state;
    }

    @Test
    public void eachScreenOpensFromTheLauncherAndPlaysItsFirstTrack() throws Exception {
        for (String name : SCREENS) {
            Activity screen = openFromLauncher(name);
            assertEquals(name + " Audio", screen.getTitle().toString());
            assertEquals(name, 3, list(screen).getAdapter().getItemCount());
            list(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
            deliverToPlayer();
            assertTrue(name, player.isPlaying());
            assertEquals(name, "Tone A", player.getCurrentItem().title);
            assertEquals(name, "Tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
            shadowOf(screen).clickMenuItem(R.id.stop);
            deliverToPlayer();
        }
    }

    @Test
    public void theScreensThatReadTagsShowThemInTheTrackInfo() throws Exception {
        android.content.res.AssetFileDescriptor asset = app.getAssets().openFd("Audio102178/tone_a.wav");
        String source = "asset@" + asset.getStartOffset();
        asset.close();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // screen, title shown, description shown
        String[][] cases = {
                { "Audio101569", "A440", "A short tone on A (440 Hz)" },
                { "Audio101571", "Tone A", "A short tone on A (440 Hz)" },
                { "Audio102186", "Tone A", "A440" },
                { "Audio102258", "Tone A", "A short tone on A (440 Hz)" },
                { "Audio102275", "A440", "A short tone on A (440 Hz)" },
        };
        for (String[] c : cases) {
            final Activity screen = Robolectric.buildActivity(screenClass(c[0])).setup().get();
            selectContextItem(screen, 0, "Track info");
            await(c[0], () -> trackInfoDialog(screen) != null);
            Dialog dialog = trackInfoDialog(screen);
            assertEquals(c[0], c[1], text(dialog, R.id.title_text));
            assertEquals(c[0], "The Tuners", text(dialog, R.id.artist_text));
            assertEquals(c[0], "Tones", text(dialog, R.id.album_text));
            assertEquals(c[0], "2024", text(dialog, R.id.year_text));
            assertEquals(c[0], c[2], text(dialog, R.id.description_text));
        }
    }

    @Test
    public void theSoundScreensSetATrackAsRingtoneNotificationSoundOrAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] entries = { "Set as ringtone", "Set as notification sound", "Set as alarm" };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (String name : new String[] { "Audio102254", "Audio102258", "Audio102259", "Audio102262", "Audio102268",
                "Audio102273", "Audio102275", "Audio102278", "Audio102282" }) {
            Activity screen = Robolectric.buildActivity(screenClass(name)).setup().get();
            shadowOf(screen).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            for (int i = 0; i < entries.length; i++) {
                selectContextItem(screen, 1, entries[i]);
                Intent intent;
                do {
                    intent = shadowOf(app).getNextStartedService();
                } while (intent != null && !SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
                assertTrue(name + " " + entries[i], intent != null);
                assertEquals(name, types[i], intent.getIntExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", -1));
                AudioItem track = intent.getParcelableExtra("com.EltaLio.SetRingtoneService.AUDIO_ITEM");
                assertEquals(name, "Tone C", track.title);
            }
        }
    }

    @Test
    public void aTrackInfoRequestThatLostItsTrackSaysWhy() throws Exception {
        // The progress dialog comes back, as after a restart, without the track it was for.
        String[][] cases = {
                { "Audio101571", "Unable to get the track info" },
                { "Audio101579", "No track is playing" },
                { "Audio102254", "The track was not found" },
                { "Audio102258", "Unable to get the track info" },
                { "Audio102278", "Could not get the selected track" },
                { "Audio102282", "The track has no address to read" },
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            Activity screen = Robolectric.buildActivity(screenClass(c[0])).setup().get();
            screen.showDialog(GETTING_INFO);
            ShadowLooper.idleMainLooper();
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aTrackMissingFromTheAppIsReported() throws Exception {
        AudioItem missing = new AudioItem("Audio102178/missing.wav", "Gone", "", AudioItem.TrackType.ASSET);
        // screen, toast; the screens without a toast show the track's own info instead
        String[][] cases = {
                { "Audio102186", "Could not get the selected track" },
                { "Audio102254", "Unable to read the track's tags" },
                { "Audio102278", "Could not get the selected track" },
                { "Audio102282", "Unable to read the track from the app\n\nAudio102178/missing.wav" },
                { "Audio101571", null },
                { "Audio102258", null },
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            Activity screen = restore(c[0], pending(new Bundle(), missing)).get();
            screen.showDialog(GETTING_INFO);
            ShadowLooper.idleMainLooper();
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            if (c[1] == null) {
                assertEquals(c[0], "Gone", text(trackInfoDialog(screen), R.id.title_text));
            }
        }
    }

    private String serveNothing(final AtomicInteger requests) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void aStreamWhoseStatusCouldNotBeReadIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        AudioItem live = new AudioItem(serveNothing(requests), "Live", "", AudioItem.TrackType.LIVE_STREAM);
        for (String name : new String[] { "Audio101571", "Audio102258", "Audio102268", "Audio102275", "Audio102278" }) {
            requests.set(0);
            ActivityController<? extends Activity> first = restore(name, pending(new Bundle(), live));
            first.get().showDialog(GETTING_INFO);
            await(name, () -> trackInfoDialog(first.get()) != null);
            assertEquals(name, "Live", text(trackInfoDialog(first.get()), R.id.title_text));
            assertEquals(name, 1, requests.get());

            Bundle state = new Bundle();
            first.saveInstanceState(state);
            final Activity again = restore(name, pending(state, live)).get();
            again.showDialog(GETTING_INFO);
            await(name, () -> trackInfoDialog(again) != null);
            assertEquals(name, 1, requests.get());
        }
    }

    @Test
    public void onAudio102262AFailedLookupClosesTheProgressWithoutTrackInfo() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        AudioItem live = new AudioItem(serveNothing(requests), "Live", "", AudioItem.TrackType.LIVE_STREAM);
        final Activity screen = restore("Audio102262", pending(new Bundle(), live)).get();
        screen.showDialog(GETTING_INFO);
        await("progress closed", () -> shadowOf(screen).getDialogById(GETTING_INFO) == null);
        assertEquals(1, requests.get());
        assertNull(trackInfoDialog(screen));
    }
}
