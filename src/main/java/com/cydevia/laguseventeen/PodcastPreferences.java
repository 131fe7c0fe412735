package com.cydevia.laguseventeen;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferences {

    private static final String PLAYER_TYPE_KEY = "player_type";

    /**
     * The player type stored in the default preferences, STREAM when none was chosen.
     */
    public static PlayerType getPlayerType(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
