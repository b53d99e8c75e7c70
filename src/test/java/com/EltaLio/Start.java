/*
 * Runs the app's launcher inside Robolectric's simulated Android and prints its entries. If the
 * screen property names one entry, the test taps it and prints the visible views of the screen
 * that opens. main runs the test through JUnitCore. The static helpers open screens and set up
 * audio in the same way for other callers.
 */
package com.EltaLio;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: Robolectric stands in for the device. It starts the launcher as
 * Android would, prints what it shows and, given -Dscreen=TITLE_OR_CLASS, taps that entry and
 * prints the screen that opens.
 * <p>
 * mvn -q test-compile exec:exec@launch -Dscreen=Html37462
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed, so a script that calls main can check
        // the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.EltaLio", "com.EltaLio.Activity000");
        // setup() carries the activity through create, start and resume, so screenList is filled
        // before it is read.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class, main).setup().get();
        System.out.println("== " + launcher.getTitle());
        ListView list = launcher.screenList;
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i) + "  (" + launcher.screens.get(i).name + ")");
        }

        String screen = System.getProperty("screen", "");
        // If the property is missing, empty or starts with "$", the test ends after printing the
        // listing.
        if (screen.length() == 0 || screen.startsWith("$")) return;
        for (int i = 0; i < list.getCount(); i++) {
            String name = launcher.screens.get(i).name;
            // An entry matches on its shown title, on its exact name, or on a name ending in a dot
            // plus the property: "Html37462" matches a name ending in ".Html37462".
            if (screen.equals(list.getItemAtPosition(i)) || name.equals(screen) || name.endsWith("." + screen)) {
                shadowOf(list).performItemClick(i);
                // The click only records the launch intent, so the test takes that intent and
                // builds the target activity itself.
                Intent next = shadowOf(launcher).getNextStartedActivity();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // The audio binding is registered before the screen is built, so any bindService
                // call it makes during setup can find the service.
                startAudio();
                Activity opened = Robolectric.buildActivity(cls, next).setup().get();
                // Running the pending main-looper tasks lets posted work finish before the views
                // are printed.
                ShadowLooper.idleMainLooper();
                System.out.println("== " + opened.getTitle() + "  (" + cls.getSimpleName() + ")");
                print(opened.getWindow().getDecorView(), "  ");
                return;
            }
        }
        // This line is reached only when no entry matched.
        System.out.println("No screen named " + screen);
    }

    /** The screens the launcher lists whose title ends so, by the rest of their title. */
    static List<String> screens(String titleEnd) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < launcher.screenList.getCount(); i++) {
            String title = launcher.screenList.getItemAtPosition(i).toString();
            // The suffix is cut from the title: "Alpha - x" with titleEnd " - x" gives "Alpha".
            if (title.endsWith(titleEnd)) names.add(title.substring(0, title.length() - titleEnd.length()));
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> screenClass(String name) {
        try {
            // A missing class becomes an AssertionError, so the calling test fails without
            // declaring a checked exception.
            return (Class<? extends Activity>) Class.forName("com.EltaLio." + name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen from the launcher, as a tap on its entry (its name, then titleEnd) does. */
    static Activity open(String name, String titleEnd) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.screenList;
        List<Object> titles = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) titles.add(list.getItemAtPosition(i));
        // indexOf compares with equals, so the shown item must equal the joined string exactly.
        int position = titles.indexOf(name + titleEnd);
        assertTrue(name + " not in " + titles, position >= 0);
        shadowOf(list).performItemClick(position);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Fails, labelled with the screen's name, if the tap launched a class other than the one
        // with that name in the package.
        assertEquals(name, "com.EltaLio." + name, next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass(name), next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** What the device gives the audio screens: a player that knows every track, and the AudioService they bind. */
    static AudioService startAudio() {
        // Every data source gets a 1000 ms duration and no preparation delay, so any track a
        // screen sets can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Any later bindService for AudioService is connected to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** Prints the texts, lists and pages a view shows. */
    static void print(View view, String indent) throws Exception {
        // Views that are not visible are skipped along with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println(indent + "[page " + url + "]");
            String asset = "file:///android_asset/";
            // Only pages loaded from the app's assets are read back; other pages print their URL
            // alone.
            if (url != null && url.startsWith(asset)) {
                InputStream in = view.getContext().getAssets().open(url.substring(asset.length()));
                // The "\A" delimiter makes the whole stream a single token.
                String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                // The head is removed first and then every tag, which leaves the text lines; blank
                // lines are dropped.
                for (String line : html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", "").split("\n")) {
                    if (line.trim().length() > 0) System.out.println(indent + "  " + line.trim());
                }
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text);
        } else if (view instanceof ViewGroup) {
            // A RecyclerView is marked as a list, and its children are then printed like any
            // group's.
            if (view instanceof RecyclerView) System.out.println(indent + "[list]");
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
