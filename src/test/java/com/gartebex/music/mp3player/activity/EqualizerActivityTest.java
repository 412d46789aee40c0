/*
 * Tests the equalizer screen the way a user works it: it is opened from the main screen's menu,
 * then the switch is clicked, seek bars are dragged with touch events and spinner rows are picked.
 * The assertions then check the effects held by the app's shared EqualizerManager. Each helper
 * idles the main looper after acting, so the activity's listeners have run before anything is
 * checked. AppTest's setup runs first; addEffects then makes the device effects available and
 * turns on real spinner selection.
 */
package com.gartebex.music.mp3player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.l.EqualizerManager;
import com.gartebex.music.mp3player.service.MediaPlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Optional;

import host.Host;

/**
 * These shadows supply the equalizer, bass boost and virtualizer for every test here.
 */
@Config(shadows = {Host.DeviceEqualizer.class, Host.DeviceBassBoost.class, Host.DeviceVirtualizer.class})
public class EqualizerActivityTest extends AppTest {
    // Kept so a test can take the opened activity through pause, stop and destroy.
    private ActivityController<EqualizerActivity> controller;

    @Before
    public void addEffects() {
        Host.addAudioEffects();
        // As on a phone, a spinner calls its listener only when the selected row changes.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void dropRealSpinner() {
        // Cleared so test classes that run later get the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Opens the equalizer from the main screen's menu. */
    private EqualizerActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu click records the started intent instead of launching it; the next line builds
        // the equalizer activity from that intent.
        shadowOf(main).clickMenuItem(R.id.menu_equalizer);
        controller = Robolectric.buildActivity(EqualizerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Host.idle(100);
        return controller.get();
    }

    private EqualizerManager effects() {
        // Taken from the application component, so the effects outlive any one equalizer activity.
        return ((MainApplication) app).getAppComponent().getEqualizerManager();
    }

    private static void turnOn(EqualizerActivity activity) {
        activity.findViewById(R.id.switchcompat).performClick();
        Host.idle(100);
    }

    /** A finger put down and lifted at the given progress of the bar. */
    private static void drag(SeekBar bar, int progress) {
        // Maps progress to a point on the track inside the padding. Example: width 300, no
        // padding, max 100 and progress 10 give x = 30.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        // A down and an up at the same x set the bar's progress from touch, so its listener sees a
        // change made by the user.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Host.idle(100);
    }

    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        Host.idle(100);
    }

    @Test
    public void switchTurnsTheEffectsOnAndOff() {
        EqualizerActivity activity = open();
        // No effects exist until the switch is turned on.
        assertNull(effects().getEqualizer());
        turnOn(activity);
        assertTrue(effects().getEqualizer().getEnabled());
        assertTrue(effects().getBassBoost().getEnabled());
        assertTrue(effects().getVirtualizer().getEnabled());
        assertTrue(effects().getPresetReverb().getEnabled());
        activity.findViewById(R.id.switchcompat).performClick();
        // Switching off releases the effects instead of only disabling them.
        assertNull(effects().getEqualizer());
        assertFalse(effects().isReady());
    }

    @Test
    public void presetSetsTheBandLevels() {
        EqualizerActivity activity = open();
        turnOn(activity);
        pick(activity.presetSpinner, 1);
        Equalizer eq = effects().getEqualizer();
        // Band levels in millibels expected from the preset in spinner position 1.
        short[] classical = {600, 300, -300, 300, 300};
        for (short band = 0; band < 5; band++) {
            assertEquals(classical[band], eq.getBandLevel(band));
            // Slider progress is 50 + level / 30, so 600 shows as 70 and -300 as 40.
            assertEquals(50 + classical[band] / 30, activity.sliders[band].getProgress());
        }
    }

    @Test
    public void bandSlidersSetTheBandLevels() {
        EqualizerActivity activity = open();
        turnOn(activity);
        for (int band = 0; band < 5; band++) {
            // Progress 10, 30, 50, 70 and 90 should give levels -1200, -600, 0, 600 and 1200.
            drag(activity.sliders[band], 10 + band * 20);
        }
        for (short band = 0; band < 5; band++) {
            assertEquals(-1500 + 30 * (10 + band * 20), effects().getEqualizer().getBandLevel(band));
        }
        // Moving a band slider switches the preset spinner to its Customize row.
        assertEquals("Customize", activity.presetSpinner.getSelectedItem());
    }

    @Test
    @Config(shadows = FivePresetEqualizer.class)
    public void aSliderSelectsCustomizeOnAPhoneWithFivePresets() {
        EqualizerActivity activity = open();
        turnOn(activity);
        drag(activity.sliders[0], 80);
        assertEquals("Customize", activity.presetSpinner.getSelectedItem());
        assertEquals(-1500 + 30 * 80, effects().getEqualizer().getBandLevel((short) 0));
    }

    @Test
    public void customizeAfterAPresetBringsBackTheDraggedBands() {
        EqualizerActivity activity = open();
        turnOn(activity);
        drag(activity.sliders[0], 20);
        // Customize is already selected for this second drag.
        drag(activity.sliders[1], 90);
        // Position 7 is a preset, and position 10 is the row the assertions below treat as
        // Customize; the dragged levels come back when it is selected.
        pick(activity.presetSpinner, 7);
        pick(activity.presetSpinner, 10);
        assertEquals(-1500 + 30 * 20, effects().getEqualizer().getBandLevel((short) 0));
        assertEquals(-1500 + 30 * 90, effects().getEqualizer().getBandLevel((short) 1));
        assertEquals(90, activity.sliders[1].getProgress());
    }

    @Test
    public void screenClosesWhenThePlaybackServiceIsNotThereYet() {
        // With no running playback service the screen has no audio session, and it should finish
        // at once; the controller then completes the lifecycle.
        MediaPlaybackService.instance = null;
        EqualizerActivity activity = open();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void bassBoostAndVirtualizerSetTheirStrengths() {
        EqualizerActivity activity = open();
        turnOn(activity);
        drag(activity.bassBoostBar, 400);
        drag(activity.virtualizerBar, 700);
        // The strength an effect reports should match the bar's progress exactly.
        assertEquals(activity.bassBoostBar.getProgress(), effects().getBassBoost().getRoundedStrength());
        assertEquals(activity.virtualizerBar.getProgress(), effects().getVirtualizer().getRoundedStrength());
    }

    @Test
    public void reverbSpinnerSetsTheReverbPreset() {
        EqualizerActivity activity = open();
        turnOn(activity);
        // The reverb spinner position is used directly as the reverb preset number.
        pick(activity.reverbSpinner, 4);
        assertEquals(4, effects().getPresetReverb().getPreset());
    }

    @Test
    public void settingsComeBackWhenTheScreenIsOpenedAgain() {
        EqualizerActivity activity = open();
        turnOn(activity);
        pick(activity.presetSpinner, 7);
        drag(activity.bassBoostBar, 400);
        drag(activity.virtualizerBar, 750);
        pick(activity.reverbSpinner, 2);
        int bass = activity.bassBoostBar.getProgress();
        int virtualizer = activity.virtualizerBar.getProgress();
        // Off and on again: the rebuilt effects get the saved strengths.
        turnOn(activity);
        turnOn(activity);
        assertEquals(bass, effects().getBassBoost().getRoundedStrength());
        assertEquals(virtualizer, effects().getVirtualizer().getRoundedStrength());
        // A fresh start of the app: the shared effects are gone, the screen makes new ones.
        controller.pause().stop().destroy();
        // Releasing the effects and dropping the manager leaves open() to build new ones from
        // stored settings only.
        effects().releaseEffects();
        ((MainApplication) app).getAppComponent().setEqualizerManager(null);
        activity = open();
        assertTrue(((CompoundButton) activity.findViewById(R.id.switchcompat)).isChecked());
        assertEquals("Jazz", activity.presetSpinner.getSelectedItem());
        assertEquals(bass, activity.bassBoostBar.getProgress());
        assertEquals(2, activity.reverbSpinner.getSelectedItemPosition());
        // The preset picked at position 7 is Jazz, whose first band level is 300.
        assertEquals(300, effects().getEqualizer().getBandLevel((short) 0));
        assertEquals(bass, effects().getBassBoost().getRoundedStrength());
        assertEquals(virtualizer, effects().getVirtualizer().getRoundedStrength());
        assertEquals(2, effects().getPresetReverb().getPreset());
    }

    /** A phone whose equalizer has five presets (Host's first five). */
    @Implements(Equalizer.class)
    public static class FivePresetEqualizer extends Host.DeviceEqualizer {
        /**
         * The preset count query is answered with 5, and every other parameter falls through to
         * the Host shadow.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            if (AudioEffect.byteArrayToInt(param.array()) == Equalizer.PARAM_GET_NUM_OF_PRESETS) {
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 5)));
            }
            return super.getDefaultParameter(param);
        }
    }
}
