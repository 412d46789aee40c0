/*
 * Drives the main screen's tool-bar search in a Robolectric MainActivity and checks the results
 * list. The checks cover albums, artists and songs grouped under counted headers, a recycled row
 * showing the right picture, what a tap on each kind of row opens or plays, a second query reusing
 * the same fragment, an empty result, and the row menu adding an album to a new playlist. Every
 * test starts with search(), which builds the activity on first use, submits the query and waits
 * for the list's new adapter. list(), screen() and shown() then read from that same activity.
 */
package com.gartebex.music.mp3player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.activity.MainActivity;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.service.MediaPlaybackService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import host.Host;

/**
 * The search box of the main screen. The query "d" matches two albums (Night Drive, Open Roads),
 * one artist (Alpha Band) and three songs (Daybreak, Headlights, Open Road).
 */
public class SearchResultsFragmentTest extends AppTest {

    /** Row of Night Drive, Alpha Band, Daybreak, Headlights in the results for "d". */
    private static final int NIGHT_DRIVE = 1, ALPHA_BAND = 4, DAYBREAK = 6, HEADLIGHTS = 7;

    /**
     * Null at the start of each test, since JUnit makes a new instance per test. Built by the
     * first search() and kept, so a second query in the same test reaches the same screen.
     */
    private MainActivity activity;

    /** Opens the search box in the tool bar (unless it is open), types query and sends it. */
    private ListView search(String query) {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ArrayList<View> icon = new ArrayList<>();
        // The search action is found by its content description, not by id. When nothing carries
        // that description the click is skipped, and the SearchView already on screen takes the
        // query.
        screen().findViewsWithText(icon, activity.getString(R.string.menu_search), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (!icon.isEmpty()) {
            icon.get(0).performClick();
        }
        // Passing true submits the query as if the user pressed enter. find() returns the first
        // SearchView in a depth-first walk of the decor view.
        find(screen(), SearchView.class).setQuery(query, true);
        // A finished search sets a new adapter, with the query's results.
        final Object before = list() == null ? null : list().getAdapter();
        // Waits until the list holds an adapter other than the one captured before submitting.
        // Comparing by identity lets a second search wait for its own results instead of returning
        // at once on the first query's adapter.
        Host.idle(() -> list() != null && list().getAdapter() != null && list().getAdapter() != before, 5000);
        // A short further idle lets work posted after the adapter swap run before the tests read
        // rows or screen text.
        Host.idle(100);
        return list();
    }

    private ListView list() {
        // Looked up across the whole activity. Returns null until the results fragment is shown,
        // which the null checks in search() allow for.
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    private Fragment shown() {
        // The fragment now filling the container, used to tell which screen a tap opened.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Pre-order, depth-first search: the view itself if it matches, else the first match among its
     * children in child order. Returns null when nothing matches. The loop condition checks for a
     * ViewGroup on every pass, so a leaf ends the loop without a cast.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void queryListsMatchingAlbumsArtistsAndSongsInGroups() {
        // Matching ignores case and takes any part of a name: "Night Drive" and "Daybreak" match
        // through a capital D. "First Light", "Cora Lane" and "Morning" have no d and are absent.
        search("d");
        String screen = Host.screenText(screen());
        // Album rows read album | artist, song rows title | album | artist. The rows count from 0:
        // Albums header, Night Drive, Open Roads, Artists header, Alpha Band, Songs header,
        // Daybreak, Headlights, which gives the row constants.
        assertTrue(screen, screen.contains("Albums(2)\nNight Drive | Alpha Band\nOpen Roads | Cora Lane\n"
                + "Artists(1)\nAlpha Band\n"
                + "Songs(3)\nDaybreak | First Light | Alpha Band\nHeadlights | Night Drive | Alpha Band\n"
                + "Open Road | Open Roads | Cora Lane\n"));
    }

    @Test
    public void songMatchingAtTheStartAndLaterIsListedOnce() {
        // "Open Road" contains o twice, at its start and in "Road", yet has one row. Daybreak,
        // Headlights and Last Call have no o.
        search("o");
        String screen = Host.screenText(screen());
        assertTrue(screen, screen.contains("Songs(3)\nOpen Road | Open Roads | Cora Lane\n"
                + "Morning | First Light | Alpha Band\nSlow Walk | Late Set | Blue Quartet\n"));
    }

    @Test
    public void recycledArtistRowShowsTheArtOfItsNewItem() {
        ListView list = search("d");
        // As the list does on a scroll: the artist's row is bound, then reused for a song before
        // the artist's picture has loaded.
        View row = list.getAdapter().getView(ALPHA_BAND, null, list);
        // Passing the artist's row as convertView makes the adapter rebind that same view for
        // Headlights.
        list.getAdapter().getView(HEADLIGHTS, row, list);
        // Gives the picture load started by the first bind time to finish. The assert then shows
        // the row still carries the art of its current item.
        Host.idle(500);
        // Night Drive has no art: the placeholder (96 px), not Alpha Band's picture (64 px).
        ImageView art = row.findViewById(R.id.imgCache);
        assertEquals(96, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tapOnAlbumOpensItsSongs() {
        // Fires the item click for adapter row 1, the first album, because row 0 is the Albums
        // header.
        shadowOf(search("d")).performItemClick(NIGHT_DRIVE);
        Host.idle(() -> shown() instanceof AlbumSongsFragment, 5000);
        // Waits first for the new fragment and then for at least one row in its list, so the
        // screen text below is filled in.
        waitForRows(shown().getView(), R.id.recycler_list, 1);
        assertTrue(shown() instanceof AlbumSongsFragment);
        String screen = Host.screenText(screen());
        // Morning belongs to First Light, so its absence shows the list holds only Night Drive's
        // songs.
        assertTrue(screen, screen.contains("Headlights | Alpha Band") && !screen.contains("Morning"));
    }

    @Test
    public void tapOnArtistOpensTheArtist() {
        shadowOf(search("d")).performItemClick(ALPHA_BAND);
        Host.idle(() -> shown() instanceof ArtistSongsFragment, 5000);
        // The first row is the strip of the artist's albums.
        waitForRows(shown().getView(), R.id.recycler_view_songs, 4);
        String screen = Host.screenText(screen());
        // The four rows awaited are the album strip plus Alpha Band's three songs. Slow Walk is by
        // Blue Quartet.
        assertTrue(screen, screen.contains("Daybreak | First Light") && screen.contains("Headlights | Night Drive")
                && screen.contains("Morning | First Light") && !screen.contains("Slow Walk"));
    }

    @Test
    public void tapOnSongPlaysIt() throws Exception {
        shadowOf(search("d")).performItemClick(DAYBREAK);
        // The current audio id is -1 until something plays, so the wait ends once Daybreak has
        // been handed to the player.
        Host.idle(() -> MusicUtils.getCurrentAudioId() != -1, 5000);
        // The playing id is looked up in the media store to compare its title, not its position in
        // the results.
        assertEquals("Daybreak", MusicUtils.getSongDetails(app.getContentResolver(),
                String.valueOf(MusicUtils.getCurrentAudioId())).title);
        assertEquals(MediaPlaybackService.STATE_PLAYING, MusicUtils.service.getState());
    }

    @Test
    public void secondQueryReplacesTheResults() {
        search("d");
        Fragment results = shown();
        search("La");
        // The second query fills the fragment already shown instead of pushing a new one.
        assertSame(results, shown());
        String screen = Host.screenText(screen());
        // "La" matches Late Set, Cora Lane and Last Call only. Alpha Band and Slow Walk contain
        // "al" but not "la".
        assertTrue(screen, screen.contains("Albums(1)\nLate Set | Blue Quartet\nArtists(1)\nCora Lane\n"
                + "Songs(1)\nLast Call | Late Set | Blue Quartet\n"));
        // No row from the "d" results is left behind.
        assertFalse(screen, screen.contains("Night Drive"));
    }

    @Test
    public void queryMatchingNothingShowsAnEmptyList() {
        // With nothing matched, not even the group headers are added, so the count is zero.
        assertEquals(0, search("zzz").getAdapter().getCount());
    }

    @Test
    public void rowMenuAddsAnAlbumToANewPlaylist() {
        ListView list = search("d");
        // The child index equals the adapter row only while row 0 is the first one laid out, as
        // right after a search.
        list.getChildAt(NIGHT_DRIVE).findViewById(R.id.overflow_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(129, 0);
        // Confirms the dialog. The playlist it creates is checked below by its name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);

        // The only playlist row is expected to be the new one.
        Cursor playlists = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "name"}, null, null, null);
        assertTrue(playlists.moveToFirst());
        assertEquals("Playlist 1", playlists.getString(1));
        // Members of that playlist, by the id read from its row.
        Cursor members = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlists.getLong(0)), new String[]{"title"}, null, null, null);
        assertTrue(members.moveToFirst());
        // Headlights is Night Drive's one song, so the album's songs went in and nothing else.
        assertEquals("Headlights", members.getString(0));
        assertEquals(1, members.getCount());
        playlists.close();
        members.close();
    }
}
