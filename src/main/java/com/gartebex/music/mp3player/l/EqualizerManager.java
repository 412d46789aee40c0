/*
 * Owns the audio effects attached to one audio session: an equalizer plus bass boost, virtualizer
 * and preset reverb where supported. The constructor first sets the support flags, then creates
 * the effects, then builds an EqualizerConfig and band applier from the equalizer it got.
 * recreateEffects releases and rebuilds the effects for a new session but leaves config and
 * bandApplier built from the first equalizer. The support flags decide which effects are created,
 * enabled and disabled, and ready marks that the last creation finished.
 */
package com.gartebex.music.mp3player.l;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;

public class EqualizerManager {
    private Equalizer equalizer;
    private BassBoost bassBoost;

    private PresetReverb presetReverb;
    private Virtualizer virtualizer;
    private boolean bassBoostSupported = false;
    private boolean virtualizerSupported = false;
    private boolean presetReverbSupported = false;
    private EqualizerBandApplier bandApplier;
    /**
     * True only after every supported effect was created; releaseEffects sets it back to false.
     */
    private boolean ready = false;

    private EqualizerConfig config;
    /**
     * A stored flag only; enableEffects and disableEffects neither read nor change it.
     */
    private boolean equalizerEnabled = false;

    public EqualizerManager(int audioSessionId) {

        // Detection must come before recreateEffects, which creates only the effects whose flags
        // are set.
        detectSupportedEffects();
        detectLegacySupport();
        logSupport();

        recreateEffects(audioSessionId, false);

        // If the equalizer could not be created this is null and the config keeps its defaults.
        config = new EqualizerConfig(getEqualizer());
        bandApplier = new EqualizerBandApplier(config);
    }

    private void logSupport() {
        Log.d("AvailEffects", "IS Bass Boost Supported  ---->" + bassBoostSupported);
        Log.d("AvailEffects", " Is virtualizer supported  --->" + virtualizerSupported);
        Log.d("AvailEffects", " Is PresetReverb Supported ---->" + presetReverbSupported);
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public EqualizerConfig getConfig() {
        return config;
    }

    public EqualizerBandApplier getBandApplier() {
        return bandApplier;
    }

    public String getPresetName(short presetNumber) {
        // Requires a created equalizer, that is, a successful recreateEffects.
        return equalizer.getPresetName(presetNumber);
    }

    public PresetReverb getPresetReverb() {
        return presetReverb;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public void recreateEffects(int audioSessionId, boolean skipRelease) {
        // With skipRelease true the old instances are not released before the fields are replaced.
        if (! skipRelease) {
            try {
                releaseEffects();
            } catch (Exception e) {
                return;
            }
        }

        try {
            // Priority 1 for each effect; any constructor failure shows a toast and leaves ready
            // unchanged, while effects created before the failure stay assigned.
            equalizer = new Equalizer(1, audioSessionId);
            if (bassBoostSupported) {
                bassBoost = new BassBoost(1, audioSessionId);
            }
            if (virtualizerSupported) {
                virtualizer = new Virtualizer(1, audioSessionId);
            }
            if (presetReverbSupported) {
                presetReverb = new PresetReverb(1, audioSessionId);
            }
            ready = true;
        } catch (Exception e) {
            Toast.makeText(MainApplication.getInstance(), R.string.equalizer_error, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isBassBoostSupported() {
        return bassBoostSupported;
    }

    public boolean isEqualizerEnabled() {
        return equalizerEnabled;
    }

    public boolean isPresetReverbSupported() {
        return presetReverbSupported;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isVirtualizerSupported() {
        return virtualizerSupported;
    }

    public void releaseEffects() {
        try {
            // Each effect is released and nulled in turn; an exception is printed and skips the
            // remaining steps, including clearing ready.
            if (equalizer != null) {

                equalizer.release();
                equalizer = null;

            }

            if (bassBoost != null) {
                bassBoost.release();
                bassBoost = null;
            }

            if (virtualizer != null) {
                virtualizer.release();
                virtualizer = null;
            }

            if (presetReverb != null) {
                presetReverb.release();

                presetReverb = null;
            }
            ready = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void detectLegacySupport() {
        try {
            // Below API 18 all three effects are assumed to be supported
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bassBoostSupported = true;
                virtualizerSupported = true;
                presetReverbSupported = true;
            }
        } catch (Exception e) {
            return;
        }
    }

    public void disableEffects() {
        try {
            equalizer.setEnabled(false);

            // Only flagged effects are touched; all calls sit in one try, so a failure silently
            // stops the remaining ones.
            if (bassBoostSupported) {
                bassBoost.setEnabled(false);
            }

            if (virtualizerSupported) {
                virtualizer.setEnabled(false);
            }

            if (presetReverbSupported) {
                presetReverb.setEnabled(false);
            }

        } catch (Exception ignored) {
        }
    }

    public void enableEffects() {
        try {
            // Same order and flags as disableEffects, but failures are printed.
            equalizer.setEnabled(true);

            if (bassBoostSupported) {
                bassBoost.setEnabled(true);
            }

            if (virtualizerSupported) {
                virtualizer.setEnabled(true);
            }

            if (presetReverbSupported) {
                presetReverb.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void detectSupportedEffects() {
        try {
            // From API 18 the flags come from the platform's effect list; flags are only ever set
            // to true here, never cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                for (AudioEffect.Descriptor descriptor : AudioEffect.queryEffects()) {
                    Log.d("AvailEffects ", "Effect is " + descriptor.name + "  and type is " + descriptor.type.toString());
                    if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                        bassBoostSupported = true;

                    } else if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                        virtualizerSupported = true;
                    } else if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                        presetReverbSupported = true;
                    }
                }
            }

        } catch (Exception e) {
            return;
        }
    }

    public void setEqualizerEnabled(boolean enabled) {
        equalizerEnabled = enabled;
    }

    public void setPresetReverbSupported(boolean presetReverbSupported) {
        // Overrides detection; it takes effect at the next recreateEffects, enableEffects or
        // disableEffects call.
        this.presetReverbSupported = presetReverbSupported;
    }
}
