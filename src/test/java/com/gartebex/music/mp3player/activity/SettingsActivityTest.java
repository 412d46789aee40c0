/*
 * Exercises the settings screen reached from the main menu: auto-off by clock time, album art
 * turned off, the equalizer option's two choices, theme choice and the licence page. openSettings
 * builds the main activity, clicks its settings item and builds the activity that click started.
 * tap and choose then work on the PreferenceFragment's list rows and the list dialogs those rows
 * open. playLongTrack starts a long track through the service so that stopping and queue clearing
 * have something to act on.
 */
package com.gartebex.music.mp3player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.MediaPlaybackService2;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.service.MediaPlaybackService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import host.Host;

public class SettingsActivityTest extends AppTest {

    /** Opens the settings from the main screen's menu. */
    private static PreferenceFragment openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle(100);
        // The preferences are expected as a framework PreferenceFragment placed in the activity's
        // content view.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the setting with that key. */
    private static void tap(PreferenceFragment settings, String key) {
        ListView rows = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            // Matches by identity, because the list's items are the Preference objects themselves.
            if (rows.getItemAtPosition(i) == settings.findPreference(key)) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
            }
        }
        Host.idle(100);
    }

    /** Taps the setting's row, then the entry at position in the list it opens. */
    private static void choose(PreferenceFragment settings, String key, int position) {
        tap(settings, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        Host.idle(100);
    }

    /** Plays the first track, taken as three hours long, through the playback service. */
    private MediaPlaybackService2 playLongTrack() throws Exception {
        // Every source reports 3 × 3600 × 1000 = 10,800,000 ms. Playback therefore outlasts the
        // one-hour auto-off tested below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3 * 3600 * 1000, 0));
        // Wraps the service's binder in its interface, so calls go through the same path a bound
        // client uses.
        MediaPlaybackService2 player = MediaPlaybackService2.Stub.asInterface(service.onBind(null));
        player.open(new long[]{1}, 0);
        assertEquals(MediaPlaybackService.STATE_PLAYING, player.getState());
        return player;
    }

    private String storedAutoOffTime() {
        // The stored value is parsed as seconds from now by the assertions.
        return app.getSharedPreferences("prefs.autoofftime", Context.MODE_PRIVATE).getString("autooff_time", null);
    }

    @Test
    public void autoOffAsAClockTimeStopsPlaybackThen() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is ten o'clock now, so an hour later is still today.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 10 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY))));
        try {
            MediaPlaybackService2 player = playLongTrack();
            // Entry 7 of the auto-off list opens a clock picker, cast below.
            choose(openSettings(), "autooff.interval", 7);
            TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
            ShadowTimePickerDialog shown = Shadow.extract(clock);
            // One hour past the picker's shown time. At ten o'clock that is eleven, still today.
            clock.updateTime(shown.getHourOfDay() + 1, shown.getMinute());
            clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // 3600 s is expected, with a 1 s tolerance for a second that may tick between the pick
            // and the check.
            assertEquals(3600, Long.parseLong(storedAutoOffTime()), 1);
            // Advancing the main looper by the full hour lets the scheduled stop run.
            ShadowLooper.idleMainLooper(3600, TimeUnit.SECONDS);
            assertEquals(MediaPlaybackService.STATE_STOPPED, player.getState());
            // An earlier clock time is that time tomorrow.
            choose(openSettings(), "autooff.interval", 7);
            clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
            shown = Shadow.extract(clock);
            clock.updateTime(shown.getHourOfDay() - 1, shown.getMinute());
            clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // An hour before now wraps to tomorrow: 24 h - 1 h = 23 × 3600 = 82,800 s.
            assertEquals(23 * 3600, Long.parseLong(storedAutoOffTime()), 1);
        } finally {
            // Restoring the zone in finally keeps later tests on the default zone even if an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void albumArtOffShowsPlaceholdersInTheLists() {
        // Tapping the album-art checkbox before building a new main activity lets that activity
        // read the changed value.
        tap(openSettings(), "albumart.enabled");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = waitForRows(main.getWindow().getDecorView(), R.id.recycler_list, 4);
        // The extra second gives any art loading time to finish, so a leftover 64 px bitmap would
        // show up in the check.
        Host.idle(1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView art = list.getChildAt(i).findViewById(R.id.coverArtImg);
            // The placeholder is 96 pixels wide, the samples' art 64.
            assertEquals(96, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void equalizerOptionClearsTheQueueOrQuits() throws Exception {
        MediaPlaybackService2 player = playLongTrack();
        PreferenceFragment settings = openSettings();
        // Entry 0 of the equalizer option's list empties the queue, and entry 1 makes the service
        // stop itself.
        choose(settings, "equalizer", 0);
        assertEquals(0, player.getQueue().length);
        choose(settings, "equalizer", 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static int colorPrimary(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so data holds the final colour rather
        // than a resource id.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void themeChoiceRestartsTheScreenAndEveryScreenTakesIt() {
        PreferenceFragment settings = openSettings();
        // Entry 3 of the theme list is the one whose primary colour matches
        // blueTheme_colorPrimary.
        choose(settings, "theme", 3);
        Intent restart = shadowOf(settings.getActivity()).getNextStartedActivity();
        // The restart intent must clear the task, so no screen of the old task survives with the
        // previous theme.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int blue = ContextCompat.getColor(app, R.color.blueTheme_colorPrimary);
        // The restarted settings screen and each other screen built afterwards must resolve
        // colorPrimary to the same blue.
        assertEquals(blue, colorPrimary(Robolectric.buildActivity(SettingsActivity.class, restart).setup().get()));
        assertEquals(blue, colorPrimary(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals(blue, colorPrimary(Robolectric.buildActivity(EqualizerActivity.class).setup().get()));
        assertEquals(blue, colorPrimary(Robolectric.buildActivity(PlayQueueActivity.class).setup().get()));
    }

    private static String licencePage() {
        // The licence dialog's custom view is expected to be the WebView itself.
        View page = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        return shadowOf((WebView) page).getLastLoadedUrl();
    }

    @Test
    public void licencesShowThePageOfTheTheme() {
        tap(openSettings(), "about");
        assertEquals("file:///android_asset/html/dark_open_source_licenses.html", licencePage());
        // commit writes synchronously, so the next openSettings already sees the Light theme.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "Light").commit();
        tap(openSettings(), "about");
        assertEquals("file:///android_asset/html/light_open_source_licenses.html", licencePage());
    }
}
