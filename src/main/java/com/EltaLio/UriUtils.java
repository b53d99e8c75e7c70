package com.EltaLio;

import android.net.Uri;

/**
 * Tells the kinds of links a screen meets apart and names them for messages.
 */
public class UriUtils {

    /** The app's own links: andromo://ClassName opens that screen. */
    public static boolean isAppLink(Uri uri) {
        // A null uri is no app link.
        return uri != null && "andromo".equals(uri.getScheme());
    }

    /** Links the WebView loads itself: web pages and files. */
    public static boolean isWebUri(Uri uri) {
        // A null uri, or one without a scheme, gives a null scheme, which matches none of these.
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme);
    }

    /** A tel: link with only the number, whatever form the page wrote it in. */
    public static Uri getPhoneNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) number = "";
        if (number.startsWith("//")) number = number.substring(2);
        return Uri.parse("tel:" + number);
    }

    /** How a link is named to the user: its host, else the whole link. */
    public static String getDisplayUrl(Uri uri) {
        if (uri == null) return "";
        String host = uri.getHost();
        // A link with no host, such as mailto:, is shown whole.
        return host != null && host.length() > 0 ? host : uri.toString();
    }

    /** A name shortened for a one-line message. */
    public static String formatForDisplay(String name) {
        if (name == null) return "";
        // Over 40 chars gives the first 37 plus "...", exactly 40 in all.
        return name.length() > 40 ? name.substring(0, 37) + "..." : name;
    }
}
