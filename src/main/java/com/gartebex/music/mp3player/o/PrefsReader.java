/*
 * Reads single values from the app's default shared preferences through the application instance,
 * so callers need no Context; a missing key yields the given default.
 */
package com.gartebex.music.mp3player.o;

import android.preference.PreferenceManager;

import com.gartebex.music.mp3player.MainApplication;

public class PrefsReader {
    public static boolean getBoolean(String prefKey, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).getBoolean(prefKey, defValue);
    }

    public static String getString(String prefKey, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).getString(prefKey, defValue);
    }
}
