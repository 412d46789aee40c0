/*
 * Checks playback started from the main screen's lists in a Robolectric MainActivity. A song tap
 * plays it and queues the whole Songs list, and the playing track is marked in the song, album and
 * artist lists. Play next and add to queue place tracks, an ended track moves on to the next, and
 * the auto-off setting stops playback. open() builds the activity on first use, optionally clicks
 * a menu item and waits for a row count. marked() and tap() act on the RecyclerView it returns,
 * and MusicUtils.service exposes the player to the asserts.
 */
package com.gartebex.music.mp3player.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.activity.MainActivity;
import com.gartebex.music.mp3player.activity.SettingsActivity;
import com.gartebex.music.mp3player.adapter.SongCursorAdapter;
import com.gartebex.music.mp3player.o.MusicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import host.Host;

/**
 * Playback as the lists start it. Media store ids of the samples: 1 Morning, 2 Daybreak,
 * 3 Headlights, 4 Slow Walk, 5 Last Call, 6 Open Road; the Songs screen lists them by title:
 * Daybreak, Headlights, Last Call, Morning, Open Road, Slow Walk.
 */
public class PlaybackTest extends AppTest {

    /**
     * Built by the first open() in a test and kept, so later calls read the screen that earlier
     * taps led to.
     */
    private MainActivity activity;

    private RecyclerView open(int menuItem, int rows) {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // A menuItem of 0 clicks nothing and rereads whatever screen is shown: the start screen's
        // albums, or the album a tap just opened.
        if (menuItem != 0) {
            shadowOf(activity).clickMenuItem(menuItem);
        }
        // Runs the fragment change a menu click queued before waiting for the new list's rows.
        shadowOf(Looper.getMainLooper()).idle();
        // The list comes from whichever fragment fills the container now.
        return waitForRows(shown(activity).getView(), R.id.recycler_list, rows);
    }

    private static Fragment shown(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The rows of list whose playing mark shows. */
    private static String marked(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView mark = list.getChildAt(i).findViewById(R.id.play_indicator);
            // A row counts only if its indicator is shown, with it and its parents visible, and
            // also has a drawable. Either alone is not enough.
            if (mark.isShown() && mark.getDrawable() != null) {
                // The row's first text, its title or name, is taken. Each is followed by ';', so
                // "Daybreak;" means exactly one marked row.
                rows.append(Host.screenText(list.getChildAt(i)).split(" \\| ")[0]).append(';');
            }
        }
        return rows.toString();
    }

    private static void tap(RecyclerView list, int position) {
        // Works only for laid-out rows. It returns null for others, so positions stay within the
        // rows open() waited for.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void tappingASongPlaysItAndMarksItsRow() throws Exception {
        RecyclerView songs = open(R.id.menu_songs, 6);
        tap(songs, 0);
        // Row 0 of the title-sorted Songs list is Daybreak, id 2.
        assertEquals(2, MusicUtils.service.getAudioId());
        assertEquals(MediaPlaybackService.STATE_PLAYING, MusicUtils.service.getState());
        // The queue is the whole list in title order: Daybreak 2, Headlights 3, Last Call 5,
        // Morning 1, Open Road 6, Slow Walk 4.
        assertArrayEquals(new long[]{2, 3, 5, 1, 6, 4}, MusicUtils.service.getQueue());
        assertEquals("Daybreak;", marked(songs));
    }

    /** Album, artist and album song rows are marked by the playing track's album and artist. */
    @Test
    public void otherListsMarkWhatPlays() throws Exception {
        RecyclerView albums = open(0, 4);
        // Id 4 is Slow Walk, on Late Set by Blue Quartet. It is opened on the service directly,
        // not through a list.
        MusicUtils.service.open(new long[]{4}, 0);
        assertEquals("Late Set;", marked(albums));
        // Row 1 is Late Set. Its two songs, Last Call and Slow Walk, are the two rows awaited
        // next.
        tap(albums, 1);
        assertEquals("Slow Walk;", marked(open(0, 2)));
        // Three artists: Alpha Band, Blue Quartet, Cora Lane.
        RecyclerView artists = open(R.id.menu_artists, 3);
        assertEquals("Blue Quartet;", marked(artists));
        // With the queue cleared nothing is marked.
        MusicUtils.service.clearQueue();
        assertEquals("", marked(artists));
    }

    @Test
    public void playNextAndAddToQueuePutTheTrackThere() throws Exception {
        RecyclerView songs = open(R.id.menu_songs, 6);
        tap(songs, 0);
        // The adapter keeps its popup in a field, read here to pick the menu actions.
        SongCursorAdapter adapter = (SongCursorAdapter) songs.getAdapter();
        songs.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.overflow_menu).performClick();
        // Row 5 is Slow Walk (4). Play next puts it right after the playing Daybreak.
        adapter.popupMenu.getMenu().performIdentifierAction(R.id.play_next, 0);
        songs.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.overflow_menu).performClick();
        // Row 3 is Morning (1), appended at the end.
        adapter.popupMenu.getMenu().performIdentifierAction(R.id.add_to_queue, 0);
        // Worked: 2,3,5,1,6,4 becomes 2,4,3,5,1,6,4 and then gains a trailing 1. Id 4 now appears
        // twice, so a queue may hold repeats.
        assertArrayEquals(new long[]{2, 4, 3, 5, 1, 6, 4, 1}, MusicUtils.service.getQueue());
        // Neither action changes the current track.
        assertEquals(2, MusicUtils.service.getAudioId());
    }

    @Test
    public void theNextTrackPlaysWhenOneEnds() throws Exception {
        RecyclerView songs = open(R.id.menu_songs, 6);
        tap(songs, 0);
        // Daybreak lasts 4023 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        // 4100 ms passes the end with a margin, and the next queued id is 3, Headlights.
        assertEquals(3, MusicUtils.service.getAudioId());
        assertEquals(MediaPlaybackService.STATE_PLAYING, MusicUtils.service.getState());
        assertEquals("Headlights;", marked(songs));
    }

    @Test
    public void autoOffStopsPlaybackWhenItsTimeHasPassed() throws Exception {
        // Tracks an hour long, so that none ends before the auto-off time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // MediaInfo takes the duration in ms and a preparation delay, here one hour and none.
        tap(open(R.id.menu_songs, 6), 0);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first setting is the auto-off interval; its second entry is 15 minutes.
        ListView preferences = settings.findViewById(android.R.id.list);
        shadowOf(preferences).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        // 899 s after the choice is one second short of 15 min (900 s), so playback still runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(899));
        assertEquals(MediaPlaybackService.STATE_PLAYING, MusicUtils.service.getState());
        // Two more seconds bring it to 901 s, past the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MediaPlaybackService.STATE_STOPPED, MusicUtils.service.getState());

        // Tapped again, the stopped song plays again.
        settings.finish();
        // open(0, 6) rereads the Songs list still shown in the main activity, and row 0 is the
        // stopped Daybreak.
        tap(open(0, 6), 0);
        assertEquals(MediaPlaybackService.STATE_PLAYING, MusicUtils.service.getState());
    }
}
