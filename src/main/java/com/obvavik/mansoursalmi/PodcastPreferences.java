/*
 * Shows the settings screen built from the podcast_preferences XML resource, and lets other code
 * read the chosen player type back as a PlayerType.
 */
package com.obvavik.mansoursalmi;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen of the podcast: the player type, stored in the default shared preferences under
 * "player_type" as a PlayerType name.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String PLAYER_TYPE_KEY = "player_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * The chosen player type; STREAM until one is chosen.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored string that is not a PlayerType
        // name, so the preference's stored values must match the enum's names exactly.
        return PlayerType.valueOf(name);
    }
}
