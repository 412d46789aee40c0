/*
 * Holds the band level range and the band and preset counts, starting from fixed defaults that are
 * then replaced with values read from an Equalizer when one is given.
 */
package com.gartebex.music.mp3player.l;

import android.media.audiofx.Equalizer;

public class EqualizerConfig {
    private int minLevel;
    private int maxLevel;
    private int bandCount;
    private int displayBandCount;
    private int presetCount;

    public EqualizerConfig(Equalizer equalizer) {
        resetDefaults();
        loadFromEqualizer(equalizer);
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getPresetCount() {
        return presetCount;
    }

    public int getDisplayBandCount() {
        return displayBandCount;
    }

    public void resetDefaults() {
        minLevel = -1500;
        maxLevel = 1500;
        bandCount = 5;
        displayBandCount = 5;
        presetCount = 10;
    }

    public void loadFromEqualizer(Equalizer equalizer) {
        if (equalizer != null) {
            // A throw stops the copy midway, so fields set before it keep device values and the
            // rest keep defaults; a null equalizer keeps all defaults.
            try {
                short[] levelRange = equalizer.getBandLevelRange();
                bandCount = equalizer.getNumberOfBands();
                // Shown bands are capped at five: 10 bands give 5, 3 give 3.
                displayBandCount = bandCount > 5 ? 5 : bandCount;
                presetCount = equalizer.getNumberOfPresets();
                minLevel = levelRange[0];
                maxLevel = levelRange[1];
            } catch (Exception ignored) {
            }
        }
    }
}
