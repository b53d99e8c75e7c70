package com.EltaLio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts other screens and other apps for links.
 */
public class IntentLauncher {

    /** Opens a URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android refuses startActivity from a non-Activity context without NEW_TASK.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens a URL as openUrl does; when no app views it, says so in a toast. */
    public static void openUrlOrToast(Context context, String url) {
        try {
            openUrl(context, url);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the screen an internal andromo://ClassName/page link names, at that page if any; false when there is none. */
    public static boolean launchUri(Context context, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.length() == 0) return false;
        if (name.indexOf('.') < 0) name = context.getPackageName() + "." + name;
        Intent intent = new Intent().setClassName(context, name);
        // Returns false for an undeclared screen rather than letting startActivity throw.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) return false;
        // The path keeps its leading slash, e.g. "/x".
        if (uri.getPath() != null && uri.getPath().length() > 0) intent.putExtra("com.EltaLio.NAVIGATION_PAGE", uri.getPath());
        context.startActivity(intent);
        return true;
    }

    /** The intent that hands a link of the given scheme to another app. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Only sms and smsto links go out as SENDTO; every other scheme is VIEW.
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }
}
