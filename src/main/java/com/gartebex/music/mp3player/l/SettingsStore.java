/*
 * Reads and writes booleans, ints and integer lists in the default SharedPreferences, storing each
 * list as one string joined with a fixed separator.
 */
package com.gartebex.music.mp3player.l;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Objects;

public class SettingsStore {

    private SharedPreferences preferences;

    public SettingsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void requireKey(String key) {
        // The put methods call this, so a null key throws NullPointerException before any edit.
        Objects.requireNonNull(key);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public ArrayList<Integer> getIntList(String key) {
        // A missing key gives an empty string, which splits into no items and an empty list; a
        // non-numeric item throws NumberFormatException.
        String[] items = TextUtils.split(preferences.getString(key, ""), "‚‗‚");
        ArrayList<Integer> intList = new ArrayList<>();

        for (String item : items) {
            intList.add(Integer.parseInt(item));
        }

        return intList;
    }

    public void putBoolean(String key, boolean value) {
        requireKey(key);
        // apply writes asynchronously, so the call returns before the value reaches disk.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        requireKey(key);
        preferences.edit().putInt(key, value).apply();
    }

    public void putIntList(String key, ArrayList<Integer> value) {
        requireKey(key);

        Integer[] items = value.toArray(new Integer[value.size()]);

        // The list [3, 7] is stored as 3 and 7 around the separator and read back by getIntList as
        // [3, 7].
        preferences.edit().putString(key, TextUtils.join("‚‗‚", items)).apply();
    }


}
