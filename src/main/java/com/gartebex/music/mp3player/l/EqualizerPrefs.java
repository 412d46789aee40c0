/*
 * Copies equalizer settings between the static fields of EqualizerState and SettingsStore under
 * fixed string keys. loadSettings reads all eight keys, saveAllSettings writes the same eight, and
 * saveBasicSettings writes only the on flag, the manual band values and the saved reverb preset.
 */
package com.gartebex.music.mp3player.l;

import android.content.Context;

public class EqualizerPrefs {

    public static void loadSettings(Context context) {
        SettingsStore store = new SettingsStore(context);


        // Missing keys read as false, 0 or an empty list and replace EqualizerState's
        // initializers; for instance isEqualizerOn becomes false before anything was saved.
        EqualizerState.isEqualizerOn = store.getBoolean("isEqualizerOn");
        EqualizerState.presetSelectedIndex = store.getInt("presetSelectedIndex");
        EqualizerState.savedPresetReverb = store.getInt("savedPresetReverb");
        EqualizerState.bassLevel = store.getInt("bassLevel");
        EqualizerState.virtualizerLevel = store.getInt("virtualizerLevel");
        EqualizerState.manualSeekBarValues = store.getIntList("manualSeekBarValues");
        EqualizerState.equalizerOption = store.getInt("equalizerOption");
        EqualizerState.hidePresetReverb = store.getBoolean("hidePresetReverb");
    }

    public static void saveBasicSettings(Context context) {

        SettingsStore store = new SettingsStore(context);
        // Keys must match loadSettings exactly; keys not written here keep their last stored
        // values.
        store.putBoolean("isEqualizerOn", EqualizerState.isEqualizerOn);
        store.putIntList("manualSeekBarValues", EqualizerState.manualSeekBarValues);
        store.putInt("savedPresetReverb", EqualizerState.savedPresetReverb);
    }

    public static void saveAllSettings(Context context) {

        SettingsStore store = new SettingsStore(context);
        store.putBoolean("isEqualizerOn", EqualizerState.isEqualizerOn);
        store.putInt("presetSelectedIndex", EqualizerState.presetSelectedIndex);
        store.putInt("savedPresetReverb", EqualizerState.savedPresetReverb);
        store.putInt("bassLevel", EqualizerState.bassLevel);
        store.putInt("virtualizerLevel", EqualizerState.virtualizerLevel);
        store.putIntList("manualSeekBarValues", EqualizerState.manualSeekBarValues);
        store.putInt("equalizerOption", EqualizerState.equalizerOption);
        store.putBoolean("hidePresetReverb", EqualizerState.hidePresetReverb);
    }
}
