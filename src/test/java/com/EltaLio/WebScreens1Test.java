package com.EltaLio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreens1Test {

    static final String[] SCREENS = {"Html37256", "Html37310", "Html37314", "Html37320", "Html37323", "Html37333",
            "Html37335", "Html37340", "Html37345", "Html37360", "Html37365", "Html37375", "Html37377", "Html37379",
            "Html37380", "Html37383", "Html37385", "Html37390", "Html37394", "Html37396", "Html37397", "Html37401",
            "Html37403", "Html37410"};

    /** Each screen opens from the launcher, loads its own page and hands its links on through the shared helpers. */
    @Test
    public void eachScreenOpensFromTheLauncherWithItsPage() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.screenList;
        for (String screen : SCREENS) {
            int position = -1;
            for (int i = 0; i < list.getCount(); i++) {
                if ((screen + " Web Page").equals(list.getItemAtPosition(i))) position = i;
            }
            assertTrue(screen, position >= 0);
            shadowOf(list).performItemClick(position);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            assertEquals("com.EltaLio." + screen, next.getComponent().getClassName());

            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity opened = Robolectric.buildActivity(cls, next).setup().get();
            assertEquals(screen + " Web Page", opened.getTitle().toString());
            WebView webView = (WebView) opened.findViewById(R.id.webView1);
            String page = "file:///android_asset/" + screen + "/index.html";
            assertEquals(screen, page, shadowOf(webView).getLastLoadedUrl());
            assertNotNull(opened.getAssets().open(screen + "/index.html"));

            WebViewClient client = shadowOf(webView).getWebViewClient();
            assertTrue(screen, client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
            Intent dial = shadowOf(opened).getNextStartedActivity();
            assertEquals(screen, Intent.ACTION_DIAL, dial.getAction());
            assertEquals(screen, Uri.parse("tel:+15550100"), dial.getData());
            assertTrue(screen, client.shouldOverrideUrlLoading(webView, "andromo://Activity000"));
            assertEquals(screen, Activity000.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
