package com.EltaLio;

import android.net.Uri;

/**
 * Prepares the URIs that screens hand to other apps.
 */
public class IntentFactory {

    /** The URI to start an intent with; the code beside it is not read, the URI is handed on. */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** The URI another app opens in place of a link. */
    public static Uri toExternalUri(Uri uri) {
        // Hands back the same Uri object, unchanged.
        return uri;
    }
}
