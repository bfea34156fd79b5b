package com.bravania;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's saved integer preferences.
 */
public class SharedPrefrencesMethods {

	/**
	 * Returns the saved value of the key, or 0 when it was never saved.
	 */
	public static int loadSavedPreferences(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
	}
}
