/*
 * Maps percentage slider values onto the equalizer's band level range taken from the shared
 * EqualizerConfig.
 */
package com.gartebex.music.mp3player.l;

import android.media.audiofx.Equalizer;

import java.util.ArrayList;

public class EqualizerBandApplier {
    EqualizerConfig eqConfig;

    public EqualizerBandApplier(EqualizerConfig eqConfig) {
        this.eqConfig = eqConfig;
    }

    public void applyBandLevels(ArrayList<Integer> levels, Equalizer equalizer) {
        int minLevel = eqConfig.getMinLevel();

        if (levels == null || levels.size() == 0) {
            return;
        }

        for (int band = 0; band < eqConfig.getDisplayBandCount(); band++) {
            short bandNumber = (short) band;
            try {
                // Linear scale: with range -1500..1500, 50 gives 0, 0 gives -1500 and 100 gives
                // 1500; a list shorter than the band count throws here, is printed, and the next
                // band is still tried.
                equalizer.setBandLevel(bandNumber, (short) ((levels.get(band) * (eqConfig.getMaxLevel() - minLevel)) / 100 + minLevel));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
