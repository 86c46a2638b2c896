/*
 * Gives static access to the player type kept in the app's default shared preferences; the class
 * cannot be instantiated.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
public class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * Returns the stored player type, or STREAM when none (or an unknown name) is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// STREAM's name is the default, so a missing key matches in the loop; an unrecognised name
		// falls through to the final return instead of throwing as valueOf would.
		String name = preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) return type;
		}
		return PlayerType.STREAM;
	}
}
