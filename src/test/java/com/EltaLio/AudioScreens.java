package com.EltaLio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the audio tests share: a screen opened from the launcher or restored, its track list, the
 * AudioService it binds (Start.startAudio), the main looper, dialogs, tags and a 127.0.0.1 server.
 */
final class AudioScreens {

    /** The progress dialog of a track info request. */
    static final int GETTING_INFO = 3;

    private AudioScreens() {
    }

    /** The audio screens the launcher lists. */
    static List<String> all() {
        return Start.screens(" Audio");
    }

    /** Opens the screen from the launcher, as a tap on its entry does. */
    static Activity open(String name) {
        return Start.open(name, " Audio");
    }

    /** The screen as Android recreates it from its saved state. */
    static ActivityController<? extends Activity> restore(String name, Bundle state) {
        // setup runs the screen up to resumed with the saved state; idling runs what it posted.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Start.screenClass(name)).setup(state);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The saved state of a screen that was asking for the item's track info. */
    static Bundle pending(Bundle state, AudioItem item) {
        // The key must match what the screen saves while asking for track info.
        state.putParcelable("GettingTrackInfo", item);
        return state;
    }

    static RecyclerView tracks(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static View row(Activity screen, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so only shown rows
        // work.
        return tracks(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Hands the intents the app started to the AudioService, as Android would. */
    static void deliverTo(AudioService player) {
        // Every started intent is handed over with startId 1.
        for (Intent intent; (intent = nextStartedService(AudioService.class)) != null; ) player.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** The next intent the app started for the service, passing over the others. */
    static Intent nextStartedService(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The entries of the context menu a long press on the row opens. */
    static List<String> contextMenu(Activity screen, int position) {
        row(screen, position).performLongClick();
        // The context menu is taken to be the latest AlertDialog, with an adapter of its entries.
        android.widget.Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) titles.add(items.getItem(i).toString());
        return titles;
    }

    /** Long-presses the row and picks the entry of its context menu. */
    static void selectContextItem(Activity screen, int position, String title) {
        List<String> titles = contextMenu(screen, position);
        assertTrue(titles.toString(), titles.contains(title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(title));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds: background tasks report there. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms, about 5 seconds, before failing.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Checked once more, so a condition met in the last round still passes.
        assertTrue("timed out: " + what, condition.call());
    }

    /** A field of a screen; each screen names its track info fields its own way. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the class itself, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Sets a field of a screen or service where the test stands in for what would set it. */
    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Makes the device's active network Wi-Fi or mobile, connected either way. */
    static void connect(boolean wifi) {
        // Subtype 0, available, connected.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Whether the latest dialog is the track info dialog, showing. */
    static boolean showsTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A title_text view marks the track info dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** The text of the latest dialog's view, or null where it shows none. */
    static String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden or gone view counts as showing no text.
        return view == null || view.getVisibility() != View.VISIBLE ? null : ((TextView) view).getText().toString();
    }

    /** Makes the tags of tone_a.wav readable as title, artist, album and year; unreadable for none. */
    static void tagToneA(String... titleArtistAlbumYear) throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio102178/tone_a.wav");
        // The source is keyed by the asset's start offset.
        DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        // Any descriptor maps to the same key by its start, so the retriever finds these tags when
        // given the asset's descriptor.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        if (titleArtistAlbumYear.length == 0) {
            // With no tags the asset is made unreadable.
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("not audio"));
        }
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        // Fewer than four values set only the first keys; more than four throw.
        for (int i = 0; i < titleArtistAlbumYear.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], titleArtistAlbumYear[i]);
        }
    }

    /** Starts a server on 127.0.0.1 at a free port; the test stops it. */
    static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 takes a free port; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context takes every path.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The device's media store: it takes the sounds the app adds. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        private int rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Queries find nothing.
         */
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Row ids count up from 1, a new one for each insert.
         */
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return android.content.ContentUris.withAppendedId(uri, ++rows); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }
}
