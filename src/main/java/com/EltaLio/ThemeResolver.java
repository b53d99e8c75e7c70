package com.EltaLio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Resolves the theme a screen runs with.
 */
public class ThemeResolver {

    /** The theme resource id of the screen, or of the app when the screen names none. */
    public static int resolve(Context context) {
        // Only an Activity has a component of its own to look up; any other context goes straight
        // to the application theme.
        if (context instanceof Activity) {
            try {
                int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                // A theme of 0 means the screen names none, so the app's theme is used instead.
                if (theme != 0) return theme;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return context.getApplicationInfo().theme;
    }

    /** The app's name as the launcher shows it; the number beside it is not read. */
    public static String getAppName(Context context, int code) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
