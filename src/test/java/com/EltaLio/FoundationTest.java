package com.EltaLio;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private Html37462 openWebScreen() {
        return Robolectric.buildActivity(Html37462.class).setup().get();
    }

    @Test
    public void launcherListsTheWebScreenAndOpensIt() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.screenList;
        List<Object> titles = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) titles.add(list.getItemAtPosition(i));
        int position = titles.indexOf("Html37462 Web Page");
        assertTrue(titles.toString(), position >= 0);

        shadowOf(list).performItemClick(position);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Html37462.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void webScreenLoadsItsPageAndShowsUpToTheLauncher() {
        Html37462 screen = openWebScreen();
        assertEquals("file:///android_asset/Html37462/index.html", shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals("Html37462 Web Page", screen.getTitle().toString());
        assertTrue(screen.isParentReachable());
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void linksGoToTheirApps() {
        Html37462 screen = openWebScreen();
        WebView webView = screen.webView;
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15550100"), dial.getData());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "andromo://Activity000"));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // about:blank replays the last intent-based link
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "about:blank");
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/Html37462/page2.html"));
    }

    @Test
    public void failedLoadOfThePageShowsBlankAndRetry() {
        Html37462 screen = openWebScreen();
        WebView webView = screen.webView;
        String url = "file:///android_asset/Html37462/index.html";
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", url);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backAfterTheRendererIsGoneDoesNotCrash() {
        Html37462 screen = openWebScreen();
        shadowOf(screen.webView).getWebViewClient().onRenderProcessGone(screen.webView, null);
        // Back falls through to the activity rather than to the destroyed WebView
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    }
}
