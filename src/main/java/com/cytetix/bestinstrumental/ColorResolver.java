/*
 * resolveDefaultId ignores its context and always returns R.string.app_name; getName turns any
 * string resource id into text through the context.
 */
package com.cytetix.bestinstrumental;

import android.content.Context;

/**
 * The app's name, which the screens' share and now-playing texts fall back to when a track has no
 * text of its own.
 */
public class ColorResolver {

    /** The string resource id of the app's name. */
    public static int resolveDefaultId(Context context) {
        return R.string.app_name;
    }

    /** The string with the given resource id, as resolveDefaultId gives it. */
    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
