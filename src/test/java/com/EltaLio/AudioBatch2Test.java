package com.EltaLio;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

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

    @Before
    public void setUp() {
        // What the device gives the audio screens: a player that knows every track, and the
        // AudioService they bind (as in AudioCoreTest).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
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
            assertEquals(name, name, player.getPlaylist().ownerClassName.substring("com.EltaLio.".length()));
            assertEquals(name, "Tone A", text(screen, R.id.track_title));
            assertEquals(name, "0:01", text(screen, R.id.time_total));
            assertEquals(name, View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(name, View.GONE, screen.findViewById(R.id.play).getVisibility());
        }
    }
}
