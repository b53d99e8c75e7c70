package com.EltaLio;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad. The ad
 * container is hidden so the screen's content takes its place.
 */
public class AdLoader {

    public static void loadAd(Context context, LinearLayout adLayout) {
        loadAd(context, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    public static void loadAd(Context context, LinearLayout adLayout, AdConfig.AdPlacement placement) {
        // Hides the container so the content takes its space. A null layout is left alone, and the
        // placement makes no difference.
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing, as do reset and resume.
     */
    public static void refresh() {
    }

    public static void reset() {
    }

    public static void resume() {
    }
}
