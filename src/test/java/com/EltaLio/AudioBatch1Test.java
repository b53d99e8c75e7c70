package com.EltaLio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
public class AudioBatch1Test {

    private static final String[] SCREENS = {
            "Audio101432", "Audio101569", "Audio101571", "Audio101579", "Audio102186",
            "Audio102190", "Audio102254", "Audio102258", "Audio102259", "Audio102262",
            "Audio102268", "Audio102273", "Audio102275", "Audio102278", "Audio102282",
    };

    private Application app;
    private AudioService player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        player = Start.startAudio();
    }

    /** Opens the screen from the launcher, as a tap on its entry does. */
    private Activity open(String name) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        for (int i = 0; i < launcher.screenList.getCount(); i++) {
            if ((name + " Audio").equals(launcher.screenList.getItemAtPosition(i))) {
                shadowOf(launcher.screenList).performItemClick(i);
            }
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.EltaLio." + name, next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(cls, next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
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
            Activity screen = open(name);
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            assertEquals(name, 3, list.getAdapter().getItemCount());
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            deliverToPlayer();
            assertTrue(name, player.isPlaying());
            assertEquals(name, "Tone A", player.getCurrentItem().title);
            assertEquals(name, "Tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
            shadowOf(screen).clickMenuItem(R.id.stop);
            deliverToPlayer();
        }
    }
}
