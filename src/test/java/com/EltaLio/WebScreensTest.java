package com.EltaLio;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web screens, each opened from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static List<String> screens() {
        return Start.screens(" Web Page");
    }

    private static String page(String screen) {
        return "file:///android_asset/" + screen + "/index.html";
    }

    /** Taps the screen's entry in the launcher and starts the activity the tap asks for. */
    private static Activity open(String screen) {
        return Start.open(screen, " Web Page");
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    @Test
    public void eachScreenOpensFromTheLauncherWithItsOwnPage() throws Exception {
        List<String> names = screens();
        assertEquals(names.toString(), 48, names.size());
        for (String name : names) {
            Activity screen = open(name);
            assertEquals(name + " Web Page", screen.getTitle().toString());
            assertEquals(page(name), shadowOf(webView(screen)).getLastLoadedUrl());
            InputStream in = screen.getAssets().open(name + "/index.html");
            assertTrue(name, in.read() >= 0);
            in.close();
            assertTrue(name, ((AndromoActivity) screen).isParentReachable());
            assertNotNull(name, shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
            Bundle state = new Bundle();
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
            assertTrue(name, state.containsKey("android:viewHierarchyState"));
        }
    }

    @Test
    public void eachScreenHandsItsLinksToTheirApps() throws Exception {
        for (String name : screens()) {
            Activity screen = open(name);
            WebView view = webView(screen);
            WebViewClient client = shadowOf(view).getWebViewClient();

            assertTrue(name, client.shouldOverrideUrlLoading(view, "tel:+15550100"));
            Intent dial = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_DIAL, dial.getAction());
            assertEquals(name, Uri.parse("tel:+15550100"), dial.getData());

            assertTrue(name, client.shouldOverrideUrlLoading(view, "sms:+15550100"));
            assertEquals(name, Intent.ACTION_SENDTO, shadowOf(screen).getNextStartedActivity().getAction());

            assertTrue(name, client.shouldOverrideUrlLoading(view, "mailto:info@example.com"));
            Intent mail = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_VIEW, mail.getAction());
            assertEquals(name, Uri.parse("mailto:info@example.com"), mail.getData());

            assertTrue(name, client.shouldOverrideUrlLoading(view, "andromo://Activity000"));
            assertEquals(name, Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            // about:blank replays the last link handed out
            assertTrue(name, client.shouldOverrideUrlLoading(view, "about:blank"));
            assertEquals(name, Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(name, client.shouldOverrideUrlLoading(view, "andromo://Html37462/page2.html"));
            Activity linked = Robolectric.buildActivity(Html37462.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            assertEquals(name, "file:///android_asset/Html37462/page2.html", shadowOf(webView(linked)).getLastLoadedUrl());

            assertFalse(name, client.shouldOverrideUrlLoading(view, "http://example.com/"));
            assertFalse(name, client.shouldOverrideUrlLoading(view, page(name)));
        }
    }

    @Test
    public void eachScreenBlanksAFailedPageAndRetriesOrRefreshesIt() throws Exception {
        for (String name : screens()) {
            String url = page(name);
            Activity screen = open(name);
            WebView view = webView(screen);
            WebViewClient client = shadowOf(view).getWebViewClient();
            client.onPageStarted(view, url, null);
            // a failed image of the page leaves the page alone
            client.onReceivedError(view, -2, "failed", "file:///android_asset/" + name + "/missing.png");
            assertEquals(name, url, shadowOf(view).getLastLoadedUrl());

            client.onReceivedError(view, -2, "failed", url);
            assertEquals(name, "about:blank", shadowOf(view).getLastLoadedUrl());
            client.onPageStarted(view, "about:blank", null);
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowAlertDialog.getLatestDialog();
            assertNotNull(name, dialog);
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(name, url, shadowOf(view).getLastLoadedUrl());

            view.loadUrl("about:blank");
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            assertTrue(name, screen.onOptionsItemSelected(refresh));
            assertEquals(name, url, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void backAfterAFailedPageAndItsRetryReturnsToTheEarlierPage() throws Exception {
        for (String name : screens()) {
            Activity screen = open(name);
            WebView view = webView(screen);
            // The page, a link that failed, the blank page put in its place, then Retry
            for (String url : new String[] { page(name), "http://example.com/", "about:blank" }) {
                shadowOf(view).pushEntryToHistory(url);
            }
            shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
            shadowOf(view).pushEntryToHistory("http://example.com/");
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            screen.dispatchKeyEvent(back);
            screen.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
            assertEquals(name, page(name), view.getUrl());
            assertFalse(name, screen.isFinishing());
        }
    }

    @Test
    public void eachScreenHandsADownloadToAViewerElseOpensItsUrl() throws Exception {
        String url = "http://127.0.0.1/file.pdf";
        for (String name : screens()) {
            Activity screen = open(name);
            WebView view = webView(screen);
            shadowOf(view).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
            Intent viewer = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Uri.parse(url), viewer.getData());
            assertEquals(name, "application/pdf", viewer.getType());
        }

        // No app views the type nor opens the URL: the user is told
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String name : screens()) {
            shadowOf(webView(open(name))).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
            assertEquals(name, RuntimeEnvironment.getApplication().getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        }

        // No app views the type: the URL alone is opened
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, pages);
        for (String name : screens()) {
            Activity screen = open(name);
            shadowOf(webView(screen)).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Uri.parse(url), opened.getData());
            assertEquals(name, null, opened.getType());
        }
    }

    @Test
    public void eachScreenRefusesLocationToItsPages() throws Exception {
        for (String name : screens()) {
            Activity screen = open(name);
            final List<Object> answer = new ArrayList<Object>();
            shadowOf(webView(screen)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com",
                    new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String origin, boolean allow, boolean retain) {
                            answer.add(origin);
                            answer.add(allow);
                        }
                    });
            assertEquals(name, "[http://example.com, false]", answer.toString());
        }
    }

    @Test
    public void backAfterTheRendererIsGoneDoesNotCrash() throws Exception {
        for (String name : screens()) {
            Activity screen = open(name);
            shadowOf(webView(screen)).getWebViewClient().onRenderProcessGone(webView(screen), null);
            assertNull(name, webView(screen));
            // Back falls through to the activity, which finishes, rather than to the destroyed WebView
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            screen.dispatchKeyEvent(back);
            screen.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
            assertTrue(name, screen.isFinishing());
        }
    }
}
