/*
 * Builds the settings screen from an XML preference resource and reacts when some entries change.
 * onCreate picks an icon set by the stored theme, binds to the playback service, and attaches
 * listeners. Equalizer choices send commands to the service, and auto-off choices are written to
 * the "prefs.autoofftime" store, after which the service is asked to save its state. A theme
 * change restarts the activity, and the about entry opens a license dialog. The service handle
 * arrives later through serviceConnection, so every listener checks it for null before a call, and
 * onDestroy releases the binding.
 */
package com.gartebex.music.mp3player.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.TimePicker;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.MediaPlaybackService2;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.o.PrefsReader;

import java.util.Calendar;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Token from bindToService in onCreate; onDestroy passes it back to unbindFromService.
     */
    private MusicUtils.ServiceHandle serviceToken;
    /**
     * Stays null until onServiceConnected runs; calls to the service are skipped while it is null.
     */
    private MediaPlaybackService2 musicService = null;

    /**
     * Last auto-off value written, as a string. It is either the value chosen in the list or, for
     * a picked time, a number of seconds from now.
     */
    String autoOffTime;

    /**
     * Read once when the fragment is constructed, with entry 2 of pref_theme as the default when
     * nothing is stored. A theme change restarts the activity rather than updating this field.
     */
    String themeName = PrefsReader.getString("theme", MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2]);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.music_settings);

        ListPreference autoOffTimePref = (ListPreference) findPreference("autooff.interval");
        CheckBoxPreference albumArtPref = (CheckBoxPreference) findPreference("albumart.enabled");
        Preference openSourceLicense = findPreference("about");
        ListPreference equalizerPref = (ListPreference) findPreference("equalizer");
        ListPreference themesPref = (ListPreference) findPreference("theme");

        // Entry 0 of pref_theme selects the _black icon set; every other theme uses the other set.
        if (themeName.equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[0])) {
            autoOffTimePref.setIcon(R.drawable.ic_music_auto_off_black);
            albumArtPref.setIcon(R.drawable.ic_settings_albumart_black);
            openSourceLicense.setIcon(R.drawable.ic_opensource_license_black);
            equalizerPref.setIcon(R.drawable.ic_equalizer_black_24dp);
            themesPref.setIcon(R.drawable.ic_change_theme_black);
        } else {
            autoOffTimePref.setIcon(R.drawable.ic_music_auto_off);
            albumArtPref.setIcon(R.drawable.ic_settings_albumart);
            openSourceLicense.setIcon(R.drawable.ic_opensource_license);
            equalizerPref.setIcon(R.drawable.ic_equalizer_white_24dp);
            themesPref.setIcon(R.drawable.ic_change_theme);
        }

        // The service handle is not ready when this returns; serviceConnection fills musicService
        // later.
        serviceToken = MusicUtils.bindToService(getActivity(), serviceConnection);

        equalizerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Compares the new value with entries 0 and 1 of pref_equalizer. The first clears
                // the service's queue, the second tells the service to quit, and any other value
                // does neither. Returning true in every case lets the preference store the value.
                if (newValue.equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_equalizer)[0])) {
                    if (musicService != null) {
                        try {
                            musicService.clearQueue();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                } else if (newValue.equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_equalizer)[1])) {
                    if (musicService != null) {
                        try {
                            musicService.quit();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }
        });

        findPreference("autooff.interval").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SharedPreferences.Editor editor = null;

                        // Entry 0 of time_interval_values, and any value other than entry 7, is
                        // stored as it stands under "autooff_time", and the service is asked to
                        // save state; the first and last branches do the same work. Entry 7 opens
                        // a time picker instead, and storing waits for timeSetListener.
                        if (newValue.equals(MainApplication.getInstance().getResources().getStringArray(R.array.time_interval_values)[0])) {
                            autoOffTime = String.valueOf(newValue);

                            editor = getActivity().getSharedPreferences("prefs.autoofftime", Context.MODE_PRIVATE).edit();
                            editor.putString("autooff_time", autoOffTime);
                            editor.apply();

                            if (musicService != null) {
                                try {
                                    musicService.saveState();
                                } catch (RemoteException ex) {
                                    ex.printStackTrace();
                                }
                            }

                        } else if (newValue.equals(MainApplication.getInstance().getResources().getStringArray(R.array.time_interval_values)[7])) {
                            Context context = getActivity();
                            // The picker starts at the current hour and minute, in 24-hour form.
                            PlainTimePickerDialog timePickerDialog = new PlainTimePickerDialog(context, timeSetListener,
                                    Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE),
                                    true);

                            // On API level N exactly, the dialog is shown without this title.
                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
                                timePickerDialog.setTitle(R.string.timepicker_dialog_title);
                            }

                            timePickerDialog.show();

                        } else {
                            autoOffTime = String.valueOf(newValue);

                            editor = getActivity().getSharedPreferences("prefs.autoofftime", Context.MODE_PRIVATE).edit();
                            editor.putString("autooff_time", autoOffTime);
                            editor.apply();

                            if (musicService != null) {
                                try {
                                    musicService.saveState();
                                } catch (RemoteException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // Returns true even for entry 7, so the list keeps that entry as its value
                        // while the stored seconds come from the picker.
                        return true;
                    }
                });

        findPreference("theme").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent restartIntent = getActivity().getIntent();
                // Clearing the task and starting the same intent rebuilds the activity, so a new
                // fragment reads the theme into themeName again.
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getActivity().startActivity(restartIntent);

                return true;
            }
        });

        findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showLicenseDialog();
                return true;
            }
        });
    }

    /**
     * Adds nothing to TimePickerDialog; the constructor passes its arguments straight through.
     */
    static public class PlainTimePickerDialog extends TimePickerDialog {
        public PlainTimePickerDialog(Context context, OnTimeSetListener listener,
                                     int hourOfDay, int minute, boolean is24HourView) {
            super(context, listener, hourOfDay, minute, is24HourView);
        }
    }

    /**
     * Converts the picked clock time to seconds from now. The calendar keeps the current seconds
     * and milliseconds, so at 22:10:30 a pick of 23:00 gives 23:00:30 − 22:10:30 = 2970. A time
     * earlier than now is that time tomorrow: at 22:10:30 a pick of 07:00 gives 31800. Integer
     * division truncates any leftover milliseconds.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            Calendar calendar = Calendar.getInstance();
            Calendar now = (Calendar) calendar.clone();
            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinute);
            if (calendar.before(now)) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Subtracts a new clock reading rather than now, so the few milliseconds that passed
            // since the clone are taken off before the integer division.
            autoOffTime = String.valueOf((calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000);

            ListPreference autoOffPref = (ListPreference) findPreference("autooff.interval");
            // The summary shows the seconds as formatted by AppUtils.formatSleepTimer, since the
            // list entry does not show the picked time.
            autoOffPref.setSummary(AppUtils.formatSleepTimer(Long.parseLong(autoOffTime)));

            SharedPreferences preferences = getActivity().getSharedPreferences("prefs.autoofftime", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Uses the same store and key as the list branches, so the latest choice of either
            // kind replaces the earlier one.
            editor.putString("autooff_time", autoOffTime);
            editor.apply();

            // As in the list branches, the service is asked to save its state after the write;
            // with no service bound, the value is only stored.
            if (musicService != null) {
                try {
                    musicService.saveState();
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the binder into the service interface; from this point the listeners can make
            // remote calls.
            musicService = MediaPlaybackService2.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private void showLicenseDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflates a WebView with no parent to serve as the dialog's content.
        WebView web = (WebView) inflater.inflate(R.layout.dialog_licenses, null);

        AlertDialog.Builder builder;
        // Uses the same theme test as onCreate. Entry 0 gets the light_ asset and the
        // AppCompatAlertDialogStyle style; other themes get the dark_ asset and theme 0.
        if (themeName.equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[0])) {
            web.loadUrl("file:///android_asset/html/light_open_source_licenses.html");
            builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        } else {
            web.loadUrl("file:///android_asset/html/dark_open_source_licenses.html");
            builder = new AlertDialog.Builder(getActivity(), 0);
        }

        builder.setTitle(R.string.settings_license_title);
        builder.setView(web);
        // A null listener means the button only closes the dialog.
        builder.setPositiveButton(R.string.dialog_close, null);
        builder.show();
    }

    @Override
    public void onDestroy() {
        // Releases the binding made in onCreate; the bind and unbind must stay paired in these two
        // lifecycle methods.
        MusicUtils.unbindFromService(serviceToken);
        super.onDestroy();
    }
}
