/*
 * Small helpers that look up one theme attribute through a TypedArray: one returns the resource id
 * the attribute refers to, the others a colour, and a wrapper context lets them read a different
 * theme. Each lookup obtains the array and recycles it before returning.
 */
package com.cytetix.bestinstrumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads values from the current theme or from another theme (such as the toolbar theme) laid over
 * it.
 */
public class ThemeUtils {

    /** The resource id the theme attribute points at (e.g. a style), or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        // With no AttributeSet, the attribute is read from the context's theme alone.
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        final int resId = a.getResourceId(0, 0);
        // The value is copied out first because the array goes back to a shared pool and must not
        // be read after recycle.
        a.recycle();
        return resId;
    }

    /** A context whose theme is the given theme laid over the context's own. */
    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, or -1 when the theme has none. */
    public static int getForegroundColor(Context themeContext) {
        return resolveColor(themeContext, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when the theme has none. */
    public static int getSecondaryTextColor(Context themeContext, int fallbackColor) {
        return resolveColor(themeContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** The colour the theme attribute gives (a colour list gives its default colour), or -1 when it is not set. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, -1);
    }

    private static int resolveColor(Context context, int attr, int fallbackColor) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // A colour reference is resolved, and a colour state list yields its default-state colour;
        // an attribute the theme leaves unset gives the fallback.
        final int color = a.getColor(0, fallbackColor);
        a.recycle();
        return color;
    }
}
