/*
 * Walks the library screens by their shown text. Helpers flatten the decor view to text, wait for
 * a substring or a regex, find a visible list row by its leading text, tap it or open its overflow
 * popup and pick an item, and press dialog buttons. Outcomes are checked on the playback service's
 * queue and position, rendered by playing() as titles with the current one bracketed, and on the
 * media store's tracks, playlists and ringtone setting. Each test starts from a fresh main
 * activity whose album list already shows the Open Roads row.
 */
package com.gartebex.music.mp3player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.activity.MainActivity;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Host;

/**
 * The library screens and their row menus, reached from the main activity and used by taps as a
 * person would, on the sample files.
 */
public class LibraryTest extends AppTest {
    /**
     * Rebuilt by start before each test. Every row, menu, screen and back helper acts on this
     * activity.
     */
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Open Roads is the last album in A–Z order, so waiting for it means the album rows are on
        // screen before any test uses them.
        waitFor("Open Roads | Cora Lane");
    }

    @Test
    public void albumsShowTheirEmbeddedArt() {
        // The sample art is 64 px square, the placeholder 96 px; Night Drive has no art.
        Host.idle(() -> artWidth(row("Open Roads"), R.id.coverArtImg) == 64, 5000);
        assertEquals(64, artWidth(row("First Light"), R.id.coverArtImg));
        assertEquals(64, artWidth(row("Late Set"), R.id.coverArtImg));
        assertEquals(64, artWidth(row("Open Roads"), R.id.coverArtImg));
        assertEquals(96, artWidth(row("Night Drive"), R.id.coverArtImg));
    }

    @Test
    public void sortMenuReordersTheAlbums() {
        // Each pattern must match the whole album text, one row per line. The .* covers the rest
        // of a row, such as its artist.
        sortBy(R.id.menu_sort_by_za, "Open Roads.*\nNight Drive.*\nLate Set.*\nFirst Light.*\n");
        sortBy(R.id.menu_sort_by_artist, ".*Alpha Band\n.*Alpha Band\n.*Blue Quartet\n.*Cora Lane\n");
        sortBy(R.id.menu_sort_by_year, "Night Drive.*\nFirst Light.*\nOpen Roads.*\nLate Set.*\n");
        // Two songs each, then one song each.
        sortBy(R.id.menu_sort_by_number_of_songs, "(First Light|Late Set).*\n(First Light|Late Set).*\n.*\n.*\n");
        sortBy(R.id.menu_sort_by_az, "First Light.*\nLate Set.*\nNight Drive.*\nOpen Roads.*\n");
    }

    @Test
    public void albumTapShowsItsSongsThatPlay() throws Exception {
        tap("First Light");
        // Song rows show title, artist and length as m:ss, so 0:04 is four seconds.
        waitFor("Daybreak | Alpha Band | 0:04\nMorning | Alpha Band | 0:03\n");
        assertEquals("First Light", String.valueOf(activity.<CollapsingToolbarLayout>findViewById(R.id.collapsing_toolbar).getTitle()));
        // The album screen's header art loads late, so the test waits for it to reach the 64 px
        // sample width.
        Host.idle(() -> artWidth(activity.getWindow().getDecorView(), R.id.albumsart) == 64, 5000);
        assertEquals(64, artWidth(activity.getWindow().getDecorView(), R.id.albumsart));
        tap("Morning");
        // Tapping Morning queues the album's songs in their shown order and makes Morning current.
        assertEquals("Daybreak [Morning]", playing());
        activity.findViewById(R.id.fab).performClick();
        // After the floating button, the queue starts at Morning as current, with Daybreak after
        // it.
        assertEquals("[Morning] Daybreak", playing());
        back();
        waitFor("First Light | Alpha Band");
    }

    @Test
    public void artistShowsAlbumsAndSongs() throws Exception {
        // Artist rows carry album counts, with "album" singular for one.
        open(R.id.menu_artists, "Alpha Band | 2 albums\nBlue Quartet | 1 album\nCora Lane | 1 album\n");
        tap("Alpha Band");
        // The artist screen shows a strip row of the artist's albums with song counts, above the
        // artist's songs listed by title.
        waitFor("First Light | 2 songs | Night Drive | 1 song\nDaybreak | First Light | 0:04\n"
                + "Headlights | Night Drive | 0:02\nMorning | First Light | 0:03\n");
        tap("Headlights");
        // Only the artist's three songs are queued, in the order shown, with the tapped one
        // current.
        assertEquals("Daybreak [Headlights] Morning", playing());
        tap("Night Drive");
        waitFor("Headlights | Alpha Band | 0:02");
        // Tapping an album in the strip narrows the songs to that album, so Morning from First
        // Light disappears.
        assertFalse(screen().contains("Morning"));
        back();
        waitFor("Morning | First Light");
    }

    @Test
    public void songsListsEveryTrackAndPlaysFromTheTappedOne() throws Exception {
        open(R.id.menu_songs, "Daybreak | Alpha Band | 0:04\nHeadlights | Alpha Band | 0:02\n"
                + "Last Call | Blue Quartet | 0:03\nMorning | Alpha Band | 0:03\n"
                + "Open Road | Cora Lane | 0:04\nSlow Walk | Blue Quartet | 0:05\n");
        tap("Open Road");
        // Every song is queued in the list's order, and the current position is the tapped row.
        assertEquals("Daybreak Headlights Last Call Morning [Open Road] Slow Walk", playing());
    }

    @Test
    public void genreTapShowsItsSongs() throws Exception {
        // Genre rows show song counts, with "song" singular for one.
        open(R.id.menu_genres, "Jazz | 2 songs\nPop | 1 song\nRock | 3 songs\n");
        tap("Rock");
        waitFor("Daybreak | Alpha Band | 0:04\nHeadlights | Alpha Band | 0:02\nMorning | Alpha Band | 0:03\n");
        tap("Headlights");
        assertEquals("Daybreak [Headlights] Morning", playing());
    }

    @Test
    public void foldersGoDownByTapAndUpByBack() throws Exception {
        // The folder browser starts at the root, shown as "/".
        open(R.id.menu_folders, "/\n");
        // The sample folder's canonical path is split into names without the leading slash. For
        // example, /tmp/music/Blue Quartet/Late Set gives tmp, music, Blue Quartet and Late Set,
        // and each is tapped in turn.
        String[] path = new File(music.getCanonicalFile(), "Blue Quartet/Late Set").getPath().substring(1).split("/");
        for (String folder : path) {
            tap(folder);
        }
        waitFor("01 Slow Walk.mp3 | Blue Quartet\n02 Last Call.mp3 | Blue Quartet\n");
        tap("02 Last Call.mp3");
        // Only the files of that folder are queued, with the tapped file current.
        assertEquals("Slow Walk [Last Call]", playing());
        back();
        // One back returns to the parent level, where Late Set shows with its song count.
        waitFor("Late Set | 2 songs\n");
        // The remaining backs climb to the root, where the first path name counts all six sample
        // songs below it.
        for (int i = 1; i < path.length; i++) {
            back();
        }
        waitFor(path[0] + " | 6 songs\n");
        // One more back leaves the folder browser for the album list.
        back();
        waitFor("First Light | Alpha Band");
    }

    @Test
    public void albumMenuMakesANewPlaylistThenAddsToIt() {
        pick("First Light", "New playlist…");
        // The name dialog proposes Playlist 1. Saving it creates the playlist with the album's
        // songs, listed here in stored play order.
        assertEquals("Playlist name\nPlaylist 1\nCancel\nSave\n", press(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Playlist 1: Morning, Daybreak", playlists());
        // Picking the existing playlist from the row's submenu appends the album's songs after the
        // ones already there.
        pick("Late Set", "Playlist 1");
        assertEquals("Playlist 1: Morning, Daybreak, Slow Walk, Last Call", playlists());
        // The next new playlist is numbered 2.
        pick("Open Roads", "New playlist…");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Playlist 1: Morning, Daybreak, Slow Walk, Last Call; Playlist 2: Open Road", playlists());
    }

    @Test
    public void albumSongMenuSetsTheRingtoneOrAsksForTheGrantFirst() {
        tap("First Light");
        waitFor("Morning | Alpha Band");
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        pick("Morning", "Use as ringtone");
        assertEquals(track("Morning"), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("Morning is now the ringtone", ShadowToast.getTextOfLatestToast());

        // With the write-settings op refused, the app asks for the grant with request code 3 and
        // leaves the ringtone as it was.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        pick("Daybreak", "Use as ringtone");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(3, request.requestCode);
        assertEquals(track("Morning"), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, yet Daybreak becomes the ringtone because the op is
        // allowed by the time the result arrives.
        shadowOf(activity).receiveResult(request.intent, 0, null);
        assertEquals(track("Daybreak"), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("Daybreak is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void artistSongMenuDeletesOnlyAfterOk() throws Exception {
        open(R.id.menu_artists, "Alpha Band | 2 albums");
        tap("Alpha Band");
        waitFor("Daybreak | First Light");
        File daybreak = new File(music, "Alpha Band/First Light/02 Daybreak.mp3");
        pick("Daybreak", "Delete");
        // The dialog text names the song. The negative button is Cancel and leaves both the file
        // and the row in place.
        assertEquals("Delete the song \"Daybreak\"?\nCancel\nOk\n", press(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(daybreak.exists());
        assertTrue(screen().contains("Daybreak | First Light"));

        pick("Daybreak", "Delete");
        press(AlertDialog.BUTTON_POSITIVE);
        // After Ok, the artist screen reloads without Daybreak, so First Light drops to one song.
        waitFor("First Light | 1 song | Night Drive | 1 song\nHeadlights | Night Drive | 0:02\nMorning | First Light | 0:03\n");
        assertFalse(daybreak.exists());
        assertEquals(null, track("Daybreak"));
        // The rows left still play what they show.
        tap("Morning");
        // The queue built from the reloaded list holds only the two songs left.
        assertEquals("Headlights [Morning]", playing());
    }

    @Test
    public void songMenuSharesTheTrack() {
        open(R.id.menu_songs, "Slow Walk | Blue Quartet");
        pick("Slow Walk", "Share");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped as the chooser's EXTRA_INTENT, and its stream is the song's
        // content uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(track("Slow Walk"), String.valueOf(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void newPlaylistNameFieldTakesTheDimensionsWidth() {
        int width = app.getResources().getDimensionPixelSize(R.dimen.playlist_edittext_width);
        pick("First Light", "New playlist…");
        // The name field's maximum width must equal the dimension from the album list, from an
        // album's song list and from the genre list.
        assertEquals(width, nameField().getMaxWidth());
        tap("First Light");
        waitFor("Morning | Alpha Band");
        pick("Morning", "New playlist…");
        assertEquals(width, nameField().getMaxWidth());
        open(R.id.menu_genres, "Rock | 3 songs");
        pick("Rock", "New playlist…");
        assertEquals(width, nameField().getMaxWidth());
    }

    @Test
    public void songMenuDialogsOpenOnTheirOwnScreen() {
        open(R.id.menu_songs, "Slow Walk | Blue Quartet");
        // A second main activity is opened on its songs list, so the latest dialog must still
        // belong to the first activity, whose row was picked.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(other).clickMenuItem(R.id.menu_songs);
        Host.idle(300);
        pick("Slow Walk", "Delete");
        // The dialog's context wraps the activity that owns the picked row.
        assertSame(activity, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    private static EditText nameField() {
        // The new-playlist dialog's custom view is expected to be the name field itself.
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private String screen() {
        return Host.screenText(activity.getWindow().getDecorView());
    }

    /** Idles until the screen shows text, and returns what it shows. */
    private String waitFor(String text) {
        // Idles until the text appears or 5 s pass. The assertion then shows the whole screen if
        // it never appeared.
        Host.idle(() -> screen().contains(text), 5000);
        String shown = screen();
        assertTrue(shown, shown.contains(text));
        return shown;
    }

    private void open(int menuItem, String text) {
        shadowOf(activity).clickMenuItem(menuItem);
        waitFor(text);
    }

    /** Picks the sort order and waits until the album rows match rows, a pattern. */
    private void sortBy(int menuItem, String rows) {
        shadowOf(activity).clickMenuItem(menuItem);
        Host.idle(() -> albums().matches(rows), 5000);
        assertTrue(albums(), albums().matches(rows));
    }

    private String albums() {
        // Drops the toolbar title line, so sortBy's patterns see only album rows.
        return screen().replace("MP3 Player\n", "");
    }

    private void back() {
        // Sends a full down and up pair, so back handling that acts on the up event also runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle(200);
    }

    /** The shown list row whose text starts with text; the innermost one, in nested lists. */
    private View row(String text) {
        View row = find(activity.getWindow().getDecorView(), text);
        assertTrue(text + " in\n" + screen(), row != null);
        return row;
    }

    private static View find(View view, String text) {
        // Hidden views and everything under them are skipped, so rows of screens behind the
        // current one cannot match.
        if (!view.isShown()) {
            return null;
        }
        // Children are searched before the view itself, which is how the innermost matching row
        // wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Only direct children of a RecyclerView count as rows. In the artist screen, the First
        // Light strip item is returned before the outer strip row, whose text also starts with
        // "First Light".
        boolean isRow = view.getParent() instanceof RecyclerView;
        return isRow && Host.screenText(view).startsWith(text) ? view : null;
    }

    private void tap(String text) {
        row(text).performClick();
        Host.idle(300);
    }

    /** Opens the row's menu with its overflow button and picks the item (or submenu item) titled item. */
    private void pick(String text, String item) {
        View row = row(text);
        // Rows use either of two ids for their overflow button, and overflow_menu is tried first.
        View button = row.findViewById(R.id.overflow_menu) != null ? row.findViewById(R.id.overflow_menu)
                : row.findViewById(R.id.popup_menu);
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem picked = find(popup.getMenu(), item);
        assertTrue(item, picked != null);
        // The popup's listener is invoked with the found item, as a click on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(picked);
        Host.idle(200);
    }

    /** Presses the button of the dialog shown last, and returns what the dialog showed. */
    private static String press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's text is read before the click, because pressing a button dismisses it.
        String shown = Host.screenText(dialog.getWindow().getDecorView());
        dialog.getButton(button).performClick();
        Host.idle(200);
        return shown;
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares with any CharSequence title, including styled ones.
            if (title.contentEquals(item.getTitle())) {
                return item;
            }
            // Each item's own title is checked before its submenu is searched, depth first.
            MenuItem sub = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    private static int artWidth(View view, int imageId) {
        ImageView image = view.findViewById(imageId);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /** The play queue by title, the playing track in brackets. */
    private String playing() throws Exception {
        long[] queue = MusicUtils.service.getQueue();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < queue.length; i++) {
            String title = MusicUtils.getSongDetails(app.getContentResolver(), String.valueOf(queue[i])).title;
            // Titles are separated by spaces, and the one at the queue position is bracketed. Ids
            // for Daybreak and Morning at position 1 give "Daybreak [Morning]".
            out.append(i == 0 ? "" : " ").append(i == MusicUtils.service.getQueuePosition() ? "[" + title + "]" : title);
        }
        return out.toString();
    }

    /** The stored track's uri, or null. */
    private String track(String title) {
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "title=?", new String[]{title}, null);
        // The uri is the external audio content uri with the first matching row's id appended.
        String uri = c.moveToFirst() ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + c.getLong(0) : null;
        c.close();
        return uri;
    }

    /** Every playlist with its members' titles, in play order. */
    private String playlists() {
        StringBuilder out = new StringBuilder();
        Cursor lists = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "name"}, null, null, "name");
        while (lists.moveToNext()) {
            out.append(out.length() == 0 ? "" : "; ").append(lists.getString(1)).append(":");
            Cursor members = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                    lists.getLong(0)), new String[]{"title"}, null, null, "play_order");
            while (members.moveToNext()) {
                // The first member follows the colon after a space, and later members follow
                // commas.
                out.append(members.isFirst() ? " " : ", ").append(members.getString(0));
            }
            members.close();
        }
        lists.close();
        return out.toString();
    }

    private void setWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package. The ringtone test
        // switches it to decide whether the ringtone is set directly or a grant is requested
        // first.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }
}
