/*
 * Screen for the playback session's audio effects: band sliders, bass boost, virtualizer and
 * reverb preset. onCreate binds to the playback service, wires the views, takes the shared
 * EqualizerManager from the app component or builds one on the session of
 * MediaPlaybackService.instance, then reads the band range, fills both spinners and restores the
 * saved state. Settings move through static fields of EqualizerState, which loadSettings,
 * saveSettings and EqualizerPrefs read and write. The switch runs enableEqualizer or
 * disableEqualizer. Slider callbacks map progress 0..100 onto the band level range, and finishing
 * a band drag moves the preset spinner to "Customize".
 */
package com.gartebex.music.mp3player.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.MediaPlaybackService2;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.l.EqualizerConfig;
import com.gartebex.music.mp3player.l.EqualizerManager;
import com.gartebex.music.mp3player.l.EqualizerPrefs;
import com.gartebex.music.mp3player.l.EqualizerState;
import com.gartebex.music.mp3player.l.SettingsStore;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.o.PrefsReader;
import com.gartebex.music.mp3player.service.MediaPlaybackService;

import java.util.ArrayList;
import java.util.List;

public class EqualizerActivity extends AppCompatActivity implements
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Five fixed band sliders; only the first bandCount reach the effect.
	 */
	SeekBar[] sliders;
	List<String> presetNames = new ArrayList<String>();
	Spinner presetSpinner, reverbSpinner;
	EqualizerManager equalizerController;
	EqualizerConfig equalizerConfig;
	SwitchCompat enableSwitch;
	/**
	 * Set by onStopTrackingTouch so that the spinner callback it causes by selecting "Customize"
	 * returns early.
	 */
	boolean manualTouch;
	TextView virtualizerLabel, reverbLabel, bassBoostLabel;
	TextView[] sliderLabels;
	SeekBar bassBoostBar;
	SeekBar virtualizerBar;
	/**
	 * minLevel and maxLevel come from EqualizerConfig; slider progress 0..100 maps linearly
	 * between them.
	 */
	int bandCount, minLevel, maxLevel;
	/**
	 * Stays -1 until the service connection reports a state.
	 */
	int playbackState = -1;
	private MusicUtils.ServiceHandle serviceHandle;
	private MediaPlaybackService2 playbackService = null;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			playbackService = MediaPlaybackService2.Stub.asInterface(service);
			try {
				playbackState = playbackService.getState();
			}
			catch (final RemoteException ignored) {
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			playbackService = null;
			// The screen closes when the playback service goes away.
			finish();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// The theme is applied before super.onCreate and setContentView, so the inflated layout
		// uses it.
		AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equalizer);
		// Binding is asynchronous; playbackService stays null until onServiceConnected runs.
		serviceHandle = MusicUtils.bindToService(this, serviceConnection);
		sliders = new SeekBar[5];
		sliderLabels = new TextView[5];
		bassBoostBar = this
				.findViewById(R.id.bass_boost);
		bassBoostBar.setOnSeekBarChangeListener(this);
		bassBoostLabel = this
				.findViewById(R.id.bass_boost_label);
		virtualizerBar = this
				.findViewById(R.id.virtualizer);
		virtualizerBar.setOnSeekBarChangeListener(this);
		virtualizerLabel = this
				.findViewById(R.id.virtualizer_label);
		reverbLabel = this
				.findViewById(R.id.preset_reverb_label);
		presetSpinner = this
				.findViewById(R.id.myspinner);
		reverbSpinner = this
				.findViewById(R.id.preset_reverb_spinner);
		sliders[0] = this
				.findViewById(R.id.slider_1);
		sliderLabels[0] = this
				.findViewById(R.id.slider_label_1);
		sliders[1] = this
				.findViewById(R.id.slider_2);
		sliderLabels[1] = this
				.findViewById(R.id.slider_label_2);
		sliders[2] = this
				.findViewById(R.id.slider_3);
		sliderLabels[2] = this
				.findViewById(R.id.slider_label_3);
		sliders[3] = this
				.findViewById(R.id.slider_4);
		sliderLabels[3] = this
				.findViewById(R.id.slider_label_4);
		sliders[4] = this
				.findViewById(R.id.slider_5);
		sliderLabels[4] = this
				.findViewById(R.id.slider_label_5);
		sliders[0].setOnSeekBarChangeListener(this);
		sliders[1].setOnSeekBarChangeListener(this);
		sliders[2].setOnSeekBarChangeListener(this);
		sliders[3].setOnSeekBarChangeListener(this);
		sliders[4].setOnSeekBarChangeListener(this);
		// Initialize EqualizerManager instance
		final MainApplication app = (MainApplication) this
				.getApplication();
		// Try to get existing instance first
		try {
			// A failure here leaves the controller null, so the block below builds a new one.
			equalizerController = app.getAppComponent()
					.getEqualizerManager();
		}
		catch (final Exception ignored) {
		}

		try {
			if (equalizerController == null) {
				// A null MediaPlaybackService.instance throws here, which the catch below turns
				// into a toast and finish.
				equalizerController = new EqualizerManager(
						MediaPlaybackService.instance.getAudioSessionId());
				// Stores the new manager in the app component so later screens reuse the same
				// effects.
				if (app != null && app.getAppComponent() != null) {
					app.getAppComponent().setEqualizerManager(equalizerController);
				}
			}
			// A manager that reports not ready gets its effects rebuilt on the current session
			// before any configuration is read.
			if (!equalizerController.isReady()) {
				equalizerController.recreateEffects(
						MediaPlaybackService.instance.getAudioSessionId(), true);
			}

			// Order matters: loadBandRange sets equalizerConfig, which populatePresets reads, and
			// populatePresets must fill presetNames before loadSettings selects an index.
			loadBandRange();
			if (EqualizerState.hidePresetReverb) {
				equalizerController.setPresetReverbSupported(false);
			}
			bandCount = equalizerController.getConfig().getDisplayBandCount();
			populatePresets();
			loadSettings();
			hideUnsupportedEffects();
		}
		catch (final Exception e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(),
					R.string.equalizer_error, Toast.LENGTH_SHORT)
					.show();

			// finish() does not return from onCreate, so it returns here.
			this.finish();
			return;
		}
		enableSwitch = this
				.findViewById(R.id.switchcompat);
		final SettingsStore settings = new SettingsStore(
				this.getApplicationContext());
		// The stored flag overrides EqualizerState. The switch listener is attached only further
		// down, so setChecked here fires nothing and enableEqualizer is called explicitly.
		EqualizerState.isEqualizerOn = settings.getBoolean("isEqualizerOn");
		if (EqualizerState.isEqualizerOn == true) {
			enableSwitch.setChecked(true);
		}
		if (enableSwitch.isChecked()) {
			enableEqualizer();
		}
		else {
			// Disabled path: the sliders still show the saved preset, then disableEqualizer saves
			// the settings and releases the effects.
			int presetSelected = EqualizerState.presetSelectedIndex;
			String preset;
			try {
				// An index outside presetNames, such as -1 or any index when no presets were
				// listed, throws IndexOutOfBoundsException and falls back to "Customize".
				preset = presetNames.get(presetSelected);
			}
			catch (Exception ignored) {
				preset = "Customize";
			}
			Log.d("EQUALIZER", "Selected Preset is " + preset);
			if (!preset.equals("Customize")) {
				try {
					// The preset reaches the effect only while isEqualizerEnabled() is true;
					// either way the sliders are refreshed.
					if (equalizerController.isEqualizerEnabled()) {
						equalizerController.getEqualizer().usePreset(
								(short) presetSelected);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				updateBandSliders();
			}
			else {
				// Manual Selected Preset
				updateSliders(EqualizerState.manualSeekBarValues);
				if (equalizerController.isEqualizerEnabled()) {
					equalizerController
							.getBandApplier()
							.applyBandLevels(EqualizerState.manualSeekBarValues,
									equalizerController.getEqualizer());
				}
				Log.d("EQUALIZER", "WIthin Manual Selected Preset");
			}
			// disableEqualizer starts with saveSettings, which reads the slider positions set just
			// above.
			disableEqualizer();
		}
		// Attached after the initial state is in place, so only later user toggles reach it.
		enableSwitch.setOnCheckedChangeListener(new EqualizerToggleListener());
		reverbSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(
							final AdapterView<?> parentView,
							final View selectedItemView, final int position,
							final long id) {
						try {
							EqualizerActivity.this.setReverbPreset(position);
						}
						catch (final IllegalArgumentException e) {
							equalizerController.setPresetReverbSupported(false);
							EqualizerActivity.this.hideReverb();
						}
						catch (final Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onNothingSelected(
							final AdapterView<?> parentView) {
					}
				});
		presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parentView,
					final View selectedItemView, final int position,
					final long id) {
				try {
					// A band drag already stored its manual values, so the "Customize" selection
					// that drag caused is consumed once without reapplying them.
					if (manualTouch
							&& presetNames.get(position).equalsIgnoreCase(
							"Customize")) {
						manualTouch = false;
						Log.d("OnItemSelected", "WIthin isManual Touch");
						return;
					}
				}
				catch (final Exception ignored) {
				}

				String preset;
				try {
					preset = presetNames.get(position);
				}
				catch (Exception ignored) {
					preset = "Customize";
				}
				Log.d("onItemSelected", "Selected Preset is " + preset);
				// Same preset handling as in onCreate and enableEqualizer: a device preset goes
				// through usePreset, "Customize" goes through the band applier with the stored
				// manual values.
				if (!preset.equals("Customize")) {
					try {
						if (equalizerController.isEqualizerEnabled()) {
							equalizerController.getEqualizer().usePreset(
									(short) position);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					updateBandSliders();
				}
				else {
					// Manual Selected Preset
					updateSliders(EqualizerState.manualSeekBarValues);
					if (equalizerController.isEqualizerEnabled()) {
						equalizerController
								.getBandApplier()
								.applyBandLevels(EqualizerState.manualSeekBarValues,
										equalizerController.getEqualizer());
					}
					Log.d("EQUALIZER", "WIthin Manual Selected Preset");
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parentView) {

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Settings are saved before the effects are released. Effects are kept while
		// isEqualizerEnabled() is true, since the manager is shared through the app component.
		saveSettings();
		// A released manager reports not ready, and the next screen or enableEqualizer rebuilds
		// it.
		if (equalizerController != null && !equalizerController.isEqualizerEnabled()) {
			equalizerController.releaseEffects();
		}
		MusicUtils.unbindFromService(serviceHandle);
		playbackService = null;
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress,
			final boolean fromUser) {
		try {
			// Programmatic setProgress calls reach the effects only while isEqualizerEnabled()
			// is true; user drags always pass. The catch covers a null controller.
			if (!fromUser && !equalizerController.isEqualizerEnabled()) {
				return;
			}
		}
		catch (Exception ignored) {
		}
		// The effects are rebuilt lazily if they were released while the screen stayed open.
		if (equalizerController != null && !equalizerController.isReady()) {
			equalizerController.recreateEffects(
					MediaPlaybackService.instance.getAudioSessionId(), true);
		}
		if (seekBar == bassBoostBar && progress >= 0) {
			try {
				// Bass boost is switched on only while the equalizer is enabled. Strength is set
				// only when the effect supports it, and any failure is ignored.
				if (!equalizerController.getBassBoost().getEnabled()
						&& equalizerController.isEqualizerEnabled()) {
					equalizerController.getBassBoost().setEnabled(true);
				}
				if (equalizerController.getBassBoost().getStrengthSupported()) {
					equalizerController.getBassBoost().setStrength(
							(short) progress);
				}
			}
			catch (Exception e) {
			}
		}
		else if (seekBar == virtualizerBar && progress >= 0) {
			try {
				// Same rules as bass boost, applied to the virtualizer.
				if (!equalizerController.getVirtualizer().getEnabled()
						&& equalizerController.isEqualizerEnabled()) {
					equalizerController.getVirtualizer().setEnabled(true);
				}
				if (equalizerController.getVirtualizer().getStrengthSupported()) {
					equalizerController.getVirtualizer()
							.setStrength((short) progress);
				}
			}
			catch (Exception e) {
			}
		}
		else if (equalizerController.getEqualizer() != null) {
			try {
				// Linear map with integer division after the multiply, e.g. min -1500, max 1500:
				// progress 50 gives -1500 + 3000*50/100 = 0, and progress 75 gives 750.
				int level = minLevel + (maxLevel - minLevel) * progress / 100;
				// The slider's index is its band number; a slider at or past bandCount matches
				// nothing and sets no level.
				for (int i = 0; i < bandCount; ++i) {
					if (sliders[i] == seekBar) {
						equalizerController.getEqualizer().setBandLevel(
								(short) i, (short) level);
						return;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// Bass boost and virtualizer drags, or a screen with no preset list, leave the preset
		// selection alone.
		if (seekBar == bassBoostBar || seekBar == virtualizerBar
				|| presetSpinner == null || presetNames == null
				|| presetNames.size() <= 0) {
			return;
		}
		// Set before setSelection so the resulting spinner callback is skipped. With "Customize"
		// already selected no callback follows, so it stays false.
		manualTouch = presetSpinner.getSelectedItemPosition() != presetNames.indexOf("Customize");
		presetSpinner.setSelection(presetNames.indexOf("Customize"));
		// Manual values are slider progress numbers (0..100), not band levels.
		EqualizerState.manualSeekBarValues = currentBands();
		Log.d("STT", "Within OnStopTrackingTouch :"
				+ EqualizerState.manualSeekBarValues);
		int sliderIndex = -1;
		// Finds which band slider was released; sliderIndex stays -1 for any other SeekBar.
		for (int i = 0; i < sliders.length; ++i) {
			if (seekBar == sliders[i]) {
				sliderIndex = i;
				break;
			}
		}
		// Persists the updated EqualizerState through EqualizerPrefs right after the drag.
		EqualizerPrefs.saveBasicSettings(this.getApplicationContext());
		if (sliderIndex != -1) presetSpinner.setSelection(presetNames.indexOf("Customize"));
	}

	/**
	 * Reads an integer list stored under the preset's name as the key.
	 */
	public ArrayList<Integer> loadPresetBands(String preset) {
		final SettingsStore settings = new SettingsStore(getBaseContext());
		return settings.getIntList(preset);
	}

	/**
	 * Progress of the first bandCount sliders, in band order.
	 */
	public ArrayList<Integer> currentBands() {
		final ArrayList<Integer> levels = new ArrayList<Integer>();
		for (int i = 0; i < bandCount; ++i) {
			levels.add(sliders[i].getProgress());
		}
		return levels;
	}

	public void loadSettings() {
		// Captures the current slider positions before EqualizerPrefs.loadSettings runs.
		EqualizerState.manualSeekBarValues = this.currentBands();
		EqualizerPrefs.loadSettings(this.getBaseContext());
		// When the spinner already shows the saved index, setSelection would cause no change, so
		// the preset is applied directly; otherwise the new selection is left to the spinner
		// listener.
		if (presetSpinner.getSelectedItemPosition() == EqualizerState.presetSelectedIndex)
			applyPreset(EqualizerState.presetSelectedIndex);
		else {
			presetSpinner.setSelection(EqualizerState.presetSelectedIndex);
		}
		// The reverb spinner follows the same pattern, but only while reverb is marked supported.
		if (equalizerController.isPresetReverbSupported()) {
			if (reverbSpinner.getSelectedItemPosition() == EqualizerState.savedPresetReverb)
				setReverbPreset(EqualizerState.savedPresetReverb);
			else {
				reverbSpinner.setSelection(EqualizerState.savedPresetReverb);
			}
		}
		Log.d("BandCheck", "Settings Loaded..");
		refreshBassBoost();
		refreshVirtualizer();
	}

	public void saveSettings() {
		try {
			// Pulls the current UI positions into EqualizerState before EqualizerPrefs writes them
			// all; any exception skips the write.
			EqualizerState.manualSeekBarValues = this.currentBands();
			// Stores the on state from isEqualizerEnabled(). enableEqualizer sets that flag to
			// true and disableEqualizer sets it to false.
			EqualizerState.isEqualizerOn = equalizerController.isEqualizerEnabled();
			if (presetSpinner != null)
				EqualizerState.presetSelectedIndex = presetSpinner.getSelectedItemPosition();
			if (reverbSpinner != null)
				EqualizerState.savedPresetReverb = reverbSpinner.getSelectedItemPosition();
			if (bassBoostBar != null) {
				if (bassBoostBar.getSecondaryProgress() != 8)
					EqualizerState.bassLevel = bassBoostBar.getProgress();
			}
			if (virtualizerBar != null) {
				if (virtualizerBar.getSecondaryProgress() != 8)
					EqualizerState.virtualizerLevel = virtualizerBar.getProgress();
			}
			Log.d("BassBoostLevel", "Value Loaded into savePreference is "
					+ EqualizerState.bassLevel + " "
					+ EqualizerState.virtualizerLevel);
			EqualizerPrefs.saveAllSettings(this.getBaseContext());

		}
		catch (Exception ignored) {

		}
	}

	/**
	 * Works from EqualizerState.presetSelectedIndex. Because populatePresets appends "Customize"
	 * last, e.g. 5 device presets make the list 6 long, and index 5 (5 >= 6 - 1) goes to the band
	 * applier while indices 0..4 use usePreset.
	 */
	private void applyPreset(int presetIndex) {
		try {
			if (EqualizerState.presetSelectedIndex >= presetNames.size() - 1) {
				ArrayList<Integer> bandLevel = new ArrayList<Integer>();
				// For "Customize" the stored manual values are applied; any other entry reached
				// here uses the list stored under its name.
				if (presetNames.get(EqualizerState.presetSelectedIndex).equalsIgnoreCase("Customize")) {
					bandLevel.addAll(EqualizerState.manualSeekBarValues);
				}
				else {
					bandLevel.addAll(this.loadPresetBands(presetNames
							.get(EqualizerState.presetSelectedIndex)));
				}
				equalizerController.getBandApplier().applyBandLevels(
						bandLevel,
						equalizerController.getEqualizer());
				return;
			}
			equalizerController.getEqualizer().usePreset((short) EqualizerState.presetSelectedIndex);
		}
		catch (Exception e) {

		}
	}

	/**
	 * A reverb preset the device rejects marks reverb unsupported and hides its controls.
	 */
	private void setReverbPreset(int id) {
		try {
			// Ids outside the PresetReverb constants are ignored.
			if ((equalizerController.getPresetReverb() != null) && id >= PresetReverb.PRESET_NONE
					&& id <= PresetReverb.PRESET_PLATE) {
				equalizerController.getPresetReverb()
						.setPreset((short) id);
			}
		}
		catch (IllegalArgumentException e) {
			// The device's reverb rejects the preset.
			equalizerController.setPresetReverbSupported(false);
			hideReverb();
		}
		catch (Exception e) {
		}
	}

	/**
	 * INVISIBLE hides unsupported controls but keeps their layout space; any failure leaves the
	 * views as they are.
	 */
	private void hideUnsupportedEffects() {
		// Hide bass boost if not supported
		try {
			if (!equalizerController.isBassBoostSupported()) {
				hideBassBoost();
			}

			// Hide virtualizer if not supported
			if (!equalizerController.isVirtualizerSupported()) {
				hideVirtualizer();
			}

			// Hide reverb if not supported
			if (!equalizerController.isPresetReverbSupported()) {
				hideReverb();
			}
		}
		catch (Exception ignored) {
		}
	}

	private void hideBassBoost() {
		try {
			if (bassBoostBar != null && bassBoostBar.getVisibility() != View.INVISIBLE) {
				bassBoostBar.setVisibility(View.INVISIBLE);
			}
			if (bassBoostLabel != null && bassBoostLabel.getVisibility() != View.INVISIBLE) {
				bassBoostLabel.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception ignored) {
		}
	}

	private void hideVirtualizer() {
		try {
			if (virtualizerBar != null && virtualizerBar.getVisibility() != View.INVISIBLE) {
				virtualizerBar.setVisibility(View.INVISIBLE);
			}
			if (virtualizerLabel != null && virtualizerLabel.getVisibility() != View.INVISIBLE) {
				virtualizerLabel.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception ignored) {
		}
	}

	private void hideReverb() {
		try {
			if (reverbLabel != null && reverbLabel.getVisibility() != View.INVISIBLE) {
				reverbLabel.setVisibility(View.INVISIBLE);
			}
			if (reverbSpinner != null && reverbSpinner.getVisibility() != View.INVISIBLE) {
				reverbSpinner.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * On failure the fields keep their previous values, which are 0 on first use.
	 */
	private void loadBandRange() {
		try {
			equalizerConfig = equalizerController.getConfig();
			bandCount = equalizerConfig.getDisplayBandCount();
			minLevel = equalizerConfig.getMinLevel();
			maxLevel = equalizerConfig.getMaxLevel();
		}
		catch (Exception ignored) {
		}
	}

	/**
	 * Reads each band level back from the effect and maps it to progress; nothing changes while
	 * the manager is not ready.
	 */
	public void updateBandSliders() {
		if (equalizerController.isReady()) {
			for (int i = 0; i < bandCount; i++) {
				short level = 0;
				if (equalizerController.getEqualizer() != null) {
					try {
						level = equalizerController.getEqualizer().getBandLevel((short) i);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					Log.d("BandCheck", "Eq not null.level obtained from Eq.getBandLevel is "
							+ level);
				}
				Log.d("BandCheck", "Band is  " + i + " and Level : " + level);
				// With min -1500 and max 1500, level 750 gives 75000 / 3000 = 25, plus 50 is 75,
				// the inverse of the map in onProgressChanged for a range centred on zero.
				int progress = (((int) level * 100) / (maxLevel - minLevel));
				progress = progress + 50;
				// setProgress fires onProgressChanged with fromUser false, which writes the level
				// back only while the equalizer is enabled.
				sliders[i].setProgress(progress);
				Log.d("BandCheck", "Slider level set is" + " " + progress);
			}
		}
	}

	/**
	 * Values are slider progress numbers. A list shorter than bandCount throws inside the loop and
	 * the catch leaves the earlier sliders set.
	 */
	public void updateSliders(ArrayList<Integer> progressLevels) {
		try {
			Log.d("EQUALIZER", "Within UpdateSliders..Overloaded method");
			if (progressLevels == null) return;
			if (progressLevels.size() == 0) return;
			for (int i = 0; i < bandCount; i++) {
				sliders[i].setProgress(progressLevels.get(i));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateBassBoost() {
		Log.d("BassBoost", "Within Update BassBoost");
		if (equalizerController.getBassBoost() != null) {
			// SeekBar.setProgress with the unchanged value fires no callback, so the strength is
			// applied directly in that case.
			if (bassBoostBar.getProgress() == EqualizerState.bassLevel)
				onProgressChanged(bassBoostBar, EqualizerState.bassLevel, false);
			else {
				bassBoostBar.setProgress(EqualizerState.bassLevel);
			}
		}
		else {
			// With no bass boost object the bar is reset to 0.
			bassBoostBar.setProgress(0);
			Log.d("BassBoost", "Progress set to 0");
		}
	}

	public void updateVirtualizer() {
		Log.d("Virtualizer", "Within Update Vitualizer");
		if (equalizerController.getVirtualizer() != null) {
			// SeekBar.setProgress with the unchanged value fires no callback, so the strength is
			// applied directly in that case.
			if (virtualizerBar.getProgress() == EqualizerState.virtualizerLevel)
				onProgressChanged(virtualizerBar, EqualizerState.virtualizerLevel, false);
			else {
				virtualizerBar.setProgress(EqualizerState.virtualizerLevel);
			}
		}
		else {
			// With no virtualizer object the bar is reset to 0.
			virtualizerBar.setProgress(0);
			Log.d("Virtualizer", "Progress set to 0");
		}
	}

	/**
	 * Unsupported bass boost keeps its bar untouched.
	 */
	public void refreshBassBoost() {
		if (equalizerController.isBassBoostSupported()) {
			updateBassBoost();
		}
	}

	public void refreshVirtualizer() {
		if (equalizerController.isVirtualizerSupported()) {
			updateVirtualizer();
		}
	}

	/**
	 * Locks every control; the i < 5 bound matches the size of the sliders array.
	 */
	public void disableControls() {
		if (presetSpinner != null) {
			presetSpinner.setEnabled(false);
			presetSpinner.setClickable(false);
			presetSpinner.setFocusable(false);
		}

		if (reverbSpinner != null) {
			reverbSpinner.setEnabled(false);
			reverbSpinner.setClickable(false);
			reverbSpinner.setFocusable(false);
		}
		if (bassBoostBar != null) disableBar(bassBoostBar);
		if (virtualizerBar != null) disableBar(virtualizerBar);
		for (int i = 0; i < bandCount && i < 5; i++) {
			if (sliders[i] != null) disableBar(sliders[i]);
		}
	}

	public void disableBar(SeekBar seekbar) {
		seekbar.setEnabled(false);
		seekbar.setFocusable(false);
		seekbar.setClickable(false);
	}

	/**
	 * Only controls of supported effects are unlocked; an unsupported effect stays disabled as
	 * well as hidden.
	 */
	public void enableControls() {
		if (presetSpinner != null) {
			presetSpinner.setEnabled(true);
			presetSpinner.setClickable(true);
			presetSpinner.setFocusable(true);
		}
		if (reverbSpinner != null) {
			if (equalizerController.isPresetReverbSupported()) {
				reverbSpinner.setEnabled(true);
				reverbSpinner.setClickable(true);
				reverbSpinner.setFocusable(true);
			}
		}
		if (bassBoostBar != null && equalizerController.isBassBoostSupported()) {
			enableBar(bassBoostBar);
		}
		if (virtualizerBar != null && equalizerController.isVirtualizerSupported()) {
			enableBar(virtualizerBar);
		}
		for (int i = 0; i < bandCount && i < 5; i++) {
			if (sliders[i] != null) enableBar(sliders[i]);
		}
	}

	public void enableBar(SeekBar seekbar) {
		seekbar.setEnabled(true);
		seekbar.setFocusable(true);
		seekbar.setClickable(true);
	}

	public void disableEqualizer() {
		// Settings are saved while the controls are still in place, before the enabled flag is
		// cleared and the effects are disabled and released.
		saveSettings();
		equalizerController.setEqualizerEnabled(false);
		disableControls();
		equalizerController.disableEffects();
		equalizerController.releaseEffects();
	}

	/**
	 * Rebuilds the effects if needed, sets and persists the on flag, enables the effects and
	 * controls, then restores sliders and settings and reapplies the selected preset.
	 */
	public void enableEqualizer() {
		if (!equalizerController.isReady()) {
			equalizerController.recreateEffects(
					MediaPlaybackService.instance.getAudioSessionId(), true);
		}
		equalizerController.setEqualizerEnabled(true);
		EqualizerState.isEqualizerOn = equalizerController.isEqualizerEnabled();
		EqualizerPrefs.saveBasicSettings(this.getApplicationContext());
		equalizerController.enableEffects();
		enableControls();
		// Restoring the manual values first means loadSettings, which starts from currentBands,
		// captures these positions.
		updateSliders(EqualizerState.manualSeekBarValues);
		loadSettings();

		int presetSelected = EqualizerState.presetSelectedIndex;
		String preset;
		try {
			preset = presetNames.get(presetSelected);
		}
		catch (Exception ignored) {
			preset = "Customize";
		}
		Log.d("EQUALIZER", "Selected Preset is " + preset);
		// The enabled flag is now true, so usePreset or the band applier reaches the effect.
		if (!preset.equals("Customize")) {
			try {
				if (equalizerController.isEqualizerEnabled()) {
					equalizerController.getEqualizer().usePreset(
							(short) presetSelected);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			updateBandSliders();
		}
		else {
			// Manual Selected Preset
			updateSliders(EqualizerState.manualSeekBarValues);
			if (equalizerController.isEqualizerEnabled()) {
				equalizerController.getBandApplier().applyBandLevels(EqualizerState.manualSeekBarValues,
						equalizerController.getEqualizer());
			}
			Log.d("EQUALIZER", "WIthin Manual Selected Preset");
		}
	}

	/**
	 * Each spinner gets its adapter only once, when none is set yet.
	 */
	public void populatePresets() {
		if (reverbSpinner.getAdapter() == null) {
			String reverbList[] = getResources().getStringArray(
					R.array.listtype_preset_reverb);
			List<String> reverbNames = new ArrayList<String>();
			for (String s : reverbList) {
				reverbNames.add(s);
			}
			PresetAdapter reverbAdapter = new PresetAdapter(
					this.getApplicationContext(), R.id.preset_reverb_spinner,
					reverbNames);
			reverbSpinner.setAdapter(reverbAdapter);
		}
		if (presetSpinner.getAdapter() == null) {
			int presetCount = equalizerConfig.getPresetCount();
			// Device presets come first and "Customize" is appended last. With a preset count of 0
			// no adapter is set and presetNames stays empty, so preset lookups fall back to
			// "Customize".
			if (presetCount > 0) {
				for (short i = 0; i < presetCount; i++) {
					String presetName = equalizerController
							.getPresetName(i);
					presetNames.add(presetName);
				}
				presetNames.add(getString(R.string.lb_preset_custmize));
				PresetAdapter presetAdapter = new PresetAdapter(this,
						R.id.myspinner, presetNames);
				presetSpinner.setAdapter(presetAdapter);
			}
		}
	}

	/**
	 * Routes each switch change to enableEqualizer or disableEqualizer.
	 */
	class EqualizerToggleListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				enableEqualizer();
			}
			else {
				disableEqualizer();
			}
		}
	}

	/**
	 * Draws spinner rows with a text colour that follows the theme preference; items refers to the
	 * list passed in, so later changes to it show up.
	 */
	public class PresetAdapter extends ArrayAdapter<String> {
		List<String> items;
		LayoutInflater inflater;

		public PresetAdapter(final Context context, final int textViewResourceId,
				final List<String> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public String getItem(final int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.spinner_item, parent, false);
			}

			final String item = items.get(position);
			final TextView text1 = view.findViewById(android.R.id.text1);
			// The theme preference is read each time a row is bound, defaulting to the third
			// pref_theme entry; the text is black only when the preference equals the first entry,
			// otherwise white.
			final String theme = PrefsReader.getString("theme", MainApplication.getInstance()
					.getResources()
					.getStringArray(
							R.array.pref_theme)[2]);
			if (theme.equals(MainApplication.getInstance().getResources()
					.getStringArray(
							R.array.pref_theme)[0])) text1
					.setTextColor(Color.BLACK);
			else
				text1.setTextColor(Color.WHITE);
			text1.setText(item);
			return view;
		}

		@Override
		public View getDropDownView(final int position, final View convertView,
				final ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.spinner_dropdown_item,
						parent, false);
			}

			final String item = items.get(position);
			final CheckedTextView text1 = view.findViewById(android.R.id.text1);
			// Same theme rule as getView, applied to the drop-down rows.
			final String theme = PrefsReader.getString("theme", MainApplication.getInstance()
					.getResources()
					.getStringArray(
							R.array.pref_theme)[2]);
			if (theme.equals(MainApplication.getInstance().getResources()
					.getStringArray(
							R.array.pref_theme)[0])) text1
					.setTextColor(Color.BLACK);
			else
				text1.setTextColor(Color.WHITE);
			text1.setText(item);
			return view;
		}
	}
}
