package com.EltaLio;

import android.app.Activity;
import android.app.Application;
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

import static org.junit.Assert.assertEquals;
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
}
