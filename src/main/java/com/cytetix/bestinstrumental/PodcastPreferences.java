/*
 * Reads one playback setting; because of valueOf, a stored name that matches no PlayerType
 * constant throws IllegalArgumentException instead of falling back to STREAM.
 */
package com.cytetix.bestinstrumental;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app-wide playback settings, kept in the default shared preferences. */
public class PodcastPreferences {

    /** The stored player type, by name under "PLAYER_TYPE"; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
