package com.EltaLio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioBatch3Test {

    private static final String[] SCREENS = { "Audio102628", "Audio102629", "Audio102630", "Audio102631",
            "Audio102633", "Audio102635", "Audio102637", "Audio102638", "Audio102641", "Audio102642",
            "Audio102643", "Audio102644", "Audio102645", "Audio102646", "Audio102647" };

    private Application app;
    private AudioService player;
    private Activity screen;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        DataSource.reset();
    }

    /** Opens the screen from the launcher; the player holds the given playlist, if any, before. */
    private Activity open(String name, Playlist playing) {
        player = Start.startAudio();
        if (playing != null) player.setPlaylist(playing);
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        for (int i = 0; i < launcher.screenList.getCount(); i++) {
            if ((name + " Audio").equals(launcher.screenList.getItemAtPosition(i))) {
                shadowOf(launcher.screenList).performItemClick(i);
            }
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(name, "com.EltaLio." + name, next.getComponent().getClassName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The playlist a screen builds, with other tracks: the screen takes it from the player. */
    private static Playlist playlist(String id, String uri, String type) {
        return new Playlist.PlaylistBuilder(id, "test").addTracks(new String[] { uri }, new String[] { "Station" },
                new String[] { "on air" }, new String[] { type }).build();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Hands the intents the screen started to the AudioService, as Android would. */
    private void deliverToPlayer() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                player.onStartCommand(intent, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row and picks "Track info" from its context menu. */
    private void askTrackInfo(int position) {
        row(position).performLongClick();
        android.widget.Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Track info".equals(items.getItem(i).toString())) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(what, condition.call());
    }

    /** The track info dialog, once it shows. */
    private Dialog trackInfoDialog(String name) throws Exception {
        await(name, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void eachScreenOpensFromTheLauncherAndPlaysItsFirstTrack() {
        for (String name : SCREENS) {
            open(name, null);
            assertEquals(name + " Audio", screen.getTitle().toString());
            assertEquals(name, 3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals(name, "Tone A", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
            row(0).performClick();
            deliverToPlayer();
            assertTrue(name, player.isPlaying());
            assertEquals(name, "Tone A", player.getCurrentItem().title);
            assertEquals(name, "Tone A", text(R.id.track_title));
            assertEquals(name, "0:01", text(R.id.time_total));
            assertEquals(name, View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(name, View.GONE, screen.findViewById(R.id.play).getVisibility());
        }
    }

    /** These screens remember a stream whose status page failed and ask its server no more. */
    @Test
    public void aStreamWhoseStatusCantBeReadIsNotAskedAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html>not a radio server</html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        String[][] screens = { { "Audio102629", "70" }, { "Audio102633", "76" }, { "Audio102638", "82" },
                { "Audio102641", "88" }, { "Audio102643", "90" }, { "Audio102646", "96" }, { "Audio102647", "98" } };
        for (String[] s : screens) {
            String name = s[0];
            open(name, playlist(name + "/playlist_" + s[1], stream, "live"));
            asked.set(0);
            askTrackInfo(0);
            Dialog info = trackInfoDialog(name);
            assertEquals(name, "Station", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(name, 1, asked.get());
            info.dismiss();
            askTrackInfo(0);
            assertTrue(name, trackInfoDialog(name).isShowing());
            assertEquals(name, 1, asked.get());
        }
    }

    /** These screens show the artist, album and year tags of a track in its info. */
    @Test
    public void theTagsOfATrackShowInItsInfo() throws Exception {
        android.content.res.AssetFileDescriptor asset = app.getAssets().openFd("Audio102178/tone_a.wav");
        long offset = asset.getStartOffset();
        asset.close();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tone = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning fork");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        for (String name : new String[] { "Audio102642", "Audio102645", "Audio102647" }) {
            open(name, null);
            askTrackInfo(0);
            Dialog info = trackInfoDialog(name);
            List<String> shown = new ArrayList<String>();
            for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text }) {
                shown.add(((TextView) info.findViewById(id)).getText().toString());
            }
            assertEquals(name, "[A440, Tuning fork, Test tones, 2026]", shown.toString());
            info.dismiss();
        }
    }

    /** Audio102644 and Audio102646 tell in a toast why a track has no info, and show none. */
    @Test
    public void aTrackWithoutInfoIsToldInAToast() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@unreadable"),
                new IllegalArgumentException("not audio"));
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@unreadable");
        open("Audio102644", null);
        askTrackInfo(1);
        await("644 unreadable", () -> "The track's info can't be read".equals(ShadowToast.getTextOfLatestToast()));

        String[][] cases = { { "Audio102644", "92", "Unable to open the track" },
                { "Audio102646", "96", "Could not read the track's info" } };
        for (String[] c : cases) {
            open(c[0], playlist(c[0] + "/playlist_" + c[1], "Audio102178/gone.wav", "asset"));
            askTrackInfo(0);
            await(c[0], () -> c[2].equals(ShadowToast.getTextOfLatestToast()));
            Dialog latest = ShadowDialog.getLatestDialog();
            assertFalse(c[0], latest.isShowing() && latest.findViewById(R.id.title_text) != null);
        }
    }
}
