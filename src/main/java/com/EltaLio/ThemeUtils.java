package com.EltaLio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from a screen's theme.
 */
public class ThemeUtils {

    /** The colour a theme attribute holds, or 0 when the theme sets none. */
    public static int resolveColor(Context context, int attr) {
        // The array holds one attribute, so index 0 of the result is attr.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            // The TypedArray goes back to its pool even when getColor throws.
            a.recycle();
        }
    }

    /** The resource (e.g. a style) a theme attribute refers to, or 0 when the theme sets none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource rather than another
        // attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given style laid over its theme. */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour; without one, the given colour at 60% opacity.
     */
    public static int getSecondaryColor(Context context, int color) {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);
        // A colour of 0 is taken as unset, so a theme that sets fully transparent black also falls
        // back.
        if (secondary != 0) {
            return secondary;
        }
        // Integer division rounds down: alpha 255 becomes 255 * 6 / 10 = 153.
        return Color.argb(Color.alpha(color) * 6 / 10, Color.red(color), Color.green(color), Color.blue(color));
    }
}
