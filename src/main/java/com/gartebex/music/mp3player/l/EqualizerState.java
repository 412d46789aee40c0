/*
 * Process-wide static equalizer settings; EqualizerPrefs loads and saves them, and the initial
 * values last only until loadSettings overwrites them.
 */
package com.gartebex.music.mp3player.l;

import java.util.ArrayList;

public class EqualizerState {
    public static boolean isEqualizerOn = true;
    public static int presetSelectedIndex;
    public static int savedPresetReverb = 0;
    public static ArrayList<Integer> manualSeekBarValues = new ArrayList<>();
    public static int bassLevel;
    public static int virtualizerLevel;
    public static int equalizerOption = 0;
    public static boolean hidePresetReverb = false;
}
