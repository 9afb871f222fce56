/*
 * Reads the player type setting, falling back to STREAM when none is stored.
 */
package com.ixlevan.usaclassicrock;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the default shared preferences.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that is not a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
