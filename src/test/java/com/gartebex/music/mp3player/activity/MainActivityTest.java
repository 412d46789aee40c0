/*
 * Checks that the main screen lists every scanned album, including one built from a tag-stripped
 * copy of a sample track, which must show as "Unknown album | Unknown artist" with the list
 * placeholder art. The copy is scanned into the store before the activity is built, so the first
 * album load can already include it.
 */
package com.gartebex.music.mp3player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.R;

import org.jaudiotagger.audio.AudioFileIO;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import host.Host;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheScannedAlbums() throws Exception {
        // A copy with its tags taken off: the store knows neither its album nor its artist.
        File untagged = new File(music, "untagged.mp3");
        Files.copy(new File(music, "Cora Lane/Open Roads/01 Open Road.mp3").toPath(), untagged.toPath());
        // The tags are removed before the scan, so the scanned entry carries no album or artist
        // and cannot be filed under Open Roads.
        AudioFileIO.delete(AudioFileIO.read(untagged));
        store.scanFile(untagged);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five rows are awaited: the four sample albums plus the untagged copy.
        RecyclerView list = waitForRows(activity.getWindow().getDecorView(), R.id.recycler_list, 5);
        String screen = Host.screenText(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("First Light | Alpha Band"));
        assertTrue(screen, screen.contains("Late Set | Blue Quartet"));
        assertTrue(screen, screen.contains("Open Roads | Cora Lane"));
        assertTrue(screen, screen.contains("Unknown album | Unknown artist"));
        // Only rows currently laid out as children of the list are searched for the "Unknown
        // album" title.
        ImageView art = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.albumTitle)).getText().toString().equals("Unknown album")) {
                art = row.findViewById(R.id.coverArtImg);
            }
        }
        // getCreatedFromResId reports which drawable resource the bitmap was decoded from, so the
        // check proves the unknown-album placeholder was used without comparing pixels.
        assertEquals(R.drawable.albumart_mp_unknown_list,
                shadowOf(((BitmapDrawable) art.getDrawable()).getBitmap()).getCreatedFromResId());
    }
}
