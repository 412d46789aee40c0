/*
 * Drives the tag editor the way a user reaches it. From MainActivity it opens the first album,
 * then that album's first song's overflow menu and "edit tags", and builds EditTrackInfoActivity
 * from the intent that started. The tests check fields and art read from the MP3, fields saved
 * back and the media store row updated, and an untouched genre kept. They also check an empty
 * album refused, a failed write reported, pictures picked and saved, and what back does. Setup and
 * checks read or rewrite the file directly with jaudiotagger. Native graphics mode gives real
 * bitmap decoding, so art is compared by pixels and size.
 */
package com.gartebex.music.mp3player.tageditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.activity.MainActivity;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import host.Host;

/** Opens the tag editor as a user does: album on the start screen, then a song's "edit tags". */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTrackInfoActivityTest extends AppTest {

    /**
     * Kept so a test can still read the main screen's strings and toast after pickEditTags()
     * returns.
     */
    private MainActivity main;

    /** Picks "edit tags" in the menu of the first song of the first album (First Light: Daybreak). */
    private Intent pickEditTags() {
        // A fresh main activity each call, unlike the other screens' helpers that build one
        // lazily.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start screen lists four albums; child 0 is First Light.
        waitForRows(main.getWindow().getDecorView(), R.id.recycler_list, 4).getChildAt(0).performClick();
        Host.idle(100);
        // The album's own list, with First Light's two songs, Daybreak and Morning.
        RecyclerView songs = waitForRows(main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getView(), R.id.recycler_list, 2);
        songs.getChildAt(0).findViewById(R.id.overflow_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.edit_song_info, 0);
        // The intent "edit tags" started, or null when the menu started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private EditTrackInfoActivity openEditor() {
        return Robolectric.buildActivity(EditTrackInfoActivity.class, pickEditTags()).setup().get();
    }

    private File daybreak() {
        // Laid out under the inherited music folder as artist, album, then number and title.
        return new File(music, "Alpha Band/First Light/02 Daybreak.mp3");
    }

    private static Tag tagOf(File file) throws Exception {
        return AudioFileIO.read(file).getTag();
    }

    /**
     * Sets the text directly, the end state typing would leave, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static Bitmap shownArt(Activity activity) {
        // Expects the art view to hold a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.albumart)).getDrawable()).getBitmap();
    }

    /** Clicks save and waits for the dialog that says the tags were written. */
    private static void save(Activity editor) {
        editor.findViewById(R.id.save).performClick();
        // getMessage returns a CharSequence, hence String.valueOf before comparing. Before any
        // dialog shows, the latest is null.
        final String done = editor.getString(R.string.msg_tags_updated);
        // idle() reports whether the condition came true, so a save that never finishes fails
        // here.
        assertTrue(Host.idle(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && done.equals(String.valueOf(shadowOf(dialog).getMessage()));
        }, 5000));
    }

    @Test
    public void showsTheFilesTagsAndArt() throws Exception {
        // A genre name with an "&" in it, as jaudiotagger reads ID3 genre 14.
        AudioFile file = AudioFileIO.read(daybreak());
        // Written into the file before the editor opens, so the editor reads it from there.
        file.getTag().setField(FieldKey.GENRE, "R&B");
        file.commit();
        EditTrackInfoActivity editor = openEditor();
        String screen = Host.screenText(editor.getWindow().getDecorView());
        // The "&" shows as written, unescaped.
        assertTrue(screen, screen.contains("Title\nDaybreak\nArtist\nAlpha Band\nAlbum\nFirst Light\nYear\n2019\nGenre\nR&B\n"));
        byte[] art = tagOf(daybreak()).getFirstArtwork().getBinaryData();
        // The shown art must match, pixel for pixel, the picture embedded in the tag, decoded the
        // same way.
        assertTrue(shownArt(editor).sameAs(BitmapFactory.decodeByteArray(art, 0, art.length)));
    }

    @Test
    public void savedFieldsAreWrittenToTheFileAndRescanned() throws Exception {
        EditTrackInfoActivity editor = openEditor();
        type(editor, R.id.title_edit, "Sunrise");
        type(editor, R.id.artist_edit, "Delta Band");
        type(editor, R.id.album_edit, "Early Light");
        type(editor, R.id.year_edit, "2024");
        ((Spinner) editor.findViewById(R.id.spinner1)).setSelection(13);
        // The genre spinner's entry at index 13 is saved as "Pop".
        save(editor);

        Tag tag = tagOf(daybreak());
        assertEquals("Sunrise", tag.getFirst(FieldKey.TITLE));
        assertEquals("Delta Band", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Early Light", tag.getFirst(FieldKey.ALBUM));
        assertEquals("2024", tag.getFirst(FieldKey.YEAR));
        assertEquals("Pop", tag.getFirst(FieldKey.GENRE));
        final String[] row = {null};
        // The media store row may change after save() returns, so it is polled. The array keeps
        // the last read, so the assert below reports it on failure.
        Host.idle(() -> {
            Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"title", "album"}, "_data=?", new String[]{daybreak().getPath()}, null);
            c.moveToFirst();
            row[0] = c.getString(0) + " | " + c.getString(1);
            c.close();
            return row[0].equals("Sunrise | Early Light");
        }, 5000);
        assertEquals("Sunrise | Early Light", row[0]);
    }

    @Test
    public void anUntouchedGenreIsSavedAsShown() throws Exception {
        AudioFile file = AudioFileIO.read(daybreak());
        // A genre name is set so the spinner starts on it. Only the title changes before saving.
        file.getTag().setField(FieldKey.GENRE, "Blues");
        file.commit();
        EditTrackInfoActivity editor = openEditor();
        type(editor, R.id.title_edit, "Sunrise");
        save(editor);
        assertEquals("Blues", tagOf(daybreak()).getFirst(FieldKey.GENRE));
    }

    @Test
    public void aFailedWriteLeavesTheFileAndSaysSo() throws Exception {
        EditTrackInfoActivity editor = openEditor();
        type(editor, R.id.title_edit, "Sunrise");
        // The file goes away while the editor is open, so the tags can't be written.
        assertTrue(daybreak().delete());
        editor.findViewById(R.id.save).performClick();
        final String failed = editor.getString(R.string.tags_not_saved);
        // A failed write is told by a toast, not the dialog save() waits for, so the toast is
        // awaited directly.
        Host.idle(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000);

        // The failed save does not recreate the deleted file.
        assertFalse(daybreak().exists());
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedPictureBecomesTheNewArt() throws Exception {
        // The picker offers the pictures the media store holds.
        File picture = new File(music, "cover.png");
        // A 300×200 PNG placed where the media store scan will find it.
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Scanning gives the picture a content uri with a file path behind it.
        Uri uri = store.scanFile(picture);
        EditTrackInfoActivity editor = openEditor();

        editor.findViewById(R.id.albumart).performClick();
        // The art tap starts a pick for a result; the test answers it itself.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The picked picture now shows at its own width.
        assertEquals(300, shownArt(editor).getWidth());
        // A picture whose row has no file path can't be read: the picked one stays.
        ContentValues noPath = new ContentValues();
        noPath.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "shared.png");
        Uri shared = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noPath);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(shared));
        assertEquals(editor.getString(R.string.albumart_unable_fetch), ShadowToast.getTextOfLatestToast());
        assertEquals(300, shownArt(editor).getWidth());
        // Saves the picked art into the tag, not the refused one.
        save(editor);

        byte[] art = tagOf(daybreak()).getFirstArtwork().getBinaryData();
        Bitmap saved = BitmapFactory.decodeByteArray(art, 0, art.length);
        // The embedded picture keeps its full 300×200 size.
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void savePictureWritesTheArtIntoPictures() throws Exception {
        EditTrackInfoActivity editor = openEditor();
        // Writes the current art out as a picture file.
        editor.findViewById(R.id.save_image).performClick();

        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
        assertEquals(1, saved.length);
        // Named as album title, underscore, twelve digits, ".jpg".
        assertTrue(saved[0].getName(), saved[0].getName().matches("First Light_\\d{12}\\.jpg"));
        // 64 px is the width of First Light's art as embedded in the file.
        assertEquals(64, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // The toast carries the saved file's full path.
        assertEquals(editor.getString(R.string.albumart_saved, saved[0].getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyAlbumIsRefused() throws Exception {
        EditTrackInfoActivity editor = openEditor();
        type(editor, R.id.title_edit, "Sunrise");
        type(editor, R.id.album_edit, "");
        editor.findViewById(R.id.save).performClick();
        // Gives a refusal time to show before the checks.
        Host.idle(200);

        assertEquals(editor.getString(R.string.album_edittext), ShadowToast.getTextOfLatestToast());
        // Nothing was written: the title change was dropped along with the empty album.
        assertEquals("Daybreak", tagOf(daybreak()).getFirst(FieldKey.TITLE));
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() {
        EditTrackInfoActivity editor = openEditor();
        type(editor, R.id.title_edit, "Sunrise");
        editor.onBackPressed();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The unsaved title makes back ask first, and the activity stays open while the dialog
        // waits.
        assertEquals(editor.getString(R.string.edittrack_info_alert), shadowOf(dialog).getMessage());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void backAfterTheFileCouldNotBeReadCloses() throws Exception {
        // The file is damaged after "edit tags" was picked, so the editor opens empty.
        Intent edit = pickEditTags();
        // 4096 zero bytes replace the MP3 after the menu step has already passed, so only the
        // editor's read fails.
        Files.write(daybreak().toPath(), new byte[4096]);
        EditTrackInfoActivity editor = Robolectric.buildActivity(EditTrackInfoActivity.class, edit).setup().get();
        editor.onBackPressed();
        // With nothing loaded there is nothing to lose, so back closes at once.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void unreadableFileGivesTheUnsupportedToast() throws Exception {
        Files.write(daybreak().toPath(), new byte[4096]);
        // Damaged before the menu action, the song starts no editor, hence the null intent.
        assertNull(pickEditTags());
        assertEquals(main.getString(R.string.unsupported_file), ShadowToast.getTextOfLatestToast());
    }
}
