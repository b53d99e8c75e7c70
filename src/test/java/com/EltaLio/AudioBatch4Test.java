package com.EltaLio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioBatch4Test {

    private static final String[] SCREENS = { "Audio102648", "Audio102649", "Audio102650", "Audio102651",
            "Audio102652", "Audio102653", "Audio102654", "Audio102655", "Audio102656", "Audio102657",
            "Audio102658", "Audio102661", "Audio102663", "Audio102664", "Audio102665" };

    private Application app;
    private AudioService player;
    private Activity screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        player = Start.startAudio();
    }

    /** Opens the screen from the launcher, as a tap on its entry does. */
    private Activity open(String name) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        int position = -1;
        for (int i = 0; i < launcher.screenList.getCount(); i++) {
            if ((name + " Audio").equals(launcher.screenList.getItemAtPosition(i))) position = i;
        }
        assertTrue(name + " is not in the launcher", position >= 0);
        shadowOf(launcher.screenList).performItemClick(position);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        screen = Robolectric.buildActivity(cls, next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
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
    private List<String> contextMenu(int position) {
        row(position).performLongClick();
        android.widget.Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) titles.add(items.getItem(i).toString());
        return titles;
    }

    private void selectContextItem(int position, String title) {
        List<String> titles = contextMenu(position);
        assertTrue(titles.toString(), titles.contains(title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(title));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachScreenOpensFromTheLauncherAndPlaysItsFirstTrack() throws Exception {
        for (String name : SCREENS) {
            open(name);
            assertEquals(name, name + " Audio", screen.getTitle().toString());
            assertEquals(name, "Tone A", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
            row(0).performClick();
            deliverToPlayer();
            assertTrue(name, player.isPlaying());
            assertEquals(name, "Tone A", player.getCurrentItem().title);
            assertEquals(name, "Tone A", text(R.id.track_title));
            assertEquals(name, View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(name, View.GONE, screen.findViewById(R.id.play).getVisibility());
            // The next screen starts with the player stopped.
            player.onStartCommand(new Intent(player.getStopAction(), null, app, AudioService.class), 0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void audio102665SetsATrackAsAlarmAfterTheUserAllowsIt() throws Exception {
        Robolectric.setupContentProvider(AudioCoreTest.MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("Audio102665");
        // Only this screen of the batch offers the sounds.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm", "Share"),
                contextMenu(2));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        selectContextItem(2, "Set as alarm");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });

        Intent set = shadowOf(app).getNextStartedService();
        while (!SetRingtoneService.class.getName().equals(set.getComponent().getClassName())) {
            set = shadowOf(app).getNextStartedService();
        }
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.EltaLio.SetRingtoneService.RINGTONE_TYPE", -1));
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(set);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Makes the tags of tone_a.wav readable as these, or unreadable for null. */
    private void tagsOfToneA(String title, String artist) throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio102178/tone_a.wav");
        DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        if (title == null) {
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("not audio"));
        } else {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        }
    }

    /** Asks for the first track's info; the lookup runs in the background and reports on the main looper. */
    private void requestTrackInfo(Callable<Boolean> done) throws Exception {
        selectContextItem(0, "Track info");
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    private String infoField(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void screensThatReadTheTagsShowThemInTheTrackInfo() throws Exception {
        tagsOfToneA("A440 test tone", "Tuner");
        try {
            String[][] expected = { { "Audio102648", "Tone A", "" }, { "Audio102650", "A440 test tone", "Tuner" },
                    { "Audio102651", "A440 test tone", "Tuner" }, { "Audio102652", "A440 test tone", "Tuner" },
                    { "Audio102654", "A440 test tone", "Tuner" }, { "Audio102656", "Tone A", "Tuner" },
                    { "Audio102663", "A440 test tone", "Tuner" }, { "Audio102664", "A440 test tone", "Tuner" },
                    { "Audio102665", "A440 test tone", "Tuner" } };
            for (String[] screenTitleArtist : expected) {
                open(screenTitleArtist[0]);
                requestTrackInfo(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
                assertEquals(screenTitleArtist[0], screenTitleArtist[1], infoField(R.id.title_text));
                assertEquals(screenTitleArtist[0], screenTitleArtist[2], infoField(R.id.artist_text));
                assertEquals(screenTitleArtist[0], "A short tone on A (440 Hz)", infoField(R.id.description_text));
                ShadowDialog.getLatestDialog().dismiss();
            }
        } finally {
            DataSource.reset();
        }
    }

    @Test
    public void aFailedLookupIsToldByAudio102655AndLeftUnshownByAudio102656() throws Exception {
        tagsOfToneA(null, null);
        try {
            open("Audio102655");
            // The error stands in the title for three seconds, then a toast repeats it.
            requestTrackInfo(() -> "Unable to get the track info".equals(text(R.id.track_title)));
            assertNull(ShadowToast.getLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));

            final Audio102656 quiet = (Audio102656) open("Audio102656");
            int toasts = ShadowToast.shownToastCount();
            requestTrackInfo(() -> quiet.infoTask == null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
            assertEquals(toasts, ShadowToast.shownToastCount());
        } finally {
            DataSource.reset();
        }
    }

    /** Hands the screen a loaded playlist with one live stream, as its PlaylistManager does. */
    private void loadLiveStream(String name, String stream) {
        Playlist live = new Playlist.PlaylistBuilder(name + "/live", "Live").addTracks(new String[] { stream },
                new String[] { "Live" }, new String[] { "On air" }, new String[] { "live" }).build();
        if (name.equals("Audio102650")) Audio102650_PlaylistManager.setCurrentPlaylist(live);
        else Audio102657_PlaylistManager.setCurrentPlaylist(live);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.EltaLio." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void audio102650And102657DoNotAskAStreamAgainAfterItsStatusLookupFailed() throws Exception {
        final int[] asked = { 0 };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        try {
            for (String name : new String[] { "Audio102650", "Audio102657" }) {
                open(name);
                loadLiveStream(name, stream);
                asked[0] = 0;
                for (int i = 0; i < 2; i++) {
                    requestTrackInfo(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
                    assertEquals(name, "Live", infoField(R.id.title_text));
                    assertEquals(name, 1, asked[0]);
                    ShadowDialog.getLatestDialog().dismiss();
                    ShadowDialog.reset();
                }
            }
        } finally {
            server.stop(0);
        }
    }
}
