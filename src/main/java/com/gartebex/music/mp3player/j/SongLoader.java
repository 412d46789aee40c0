/*
 * Lists one artist's music tracks from the external media store as SongDetails. loadSongs gets a
 * cursor from querySongs, copies each row and closes the cursor; a null or empty cursor gives an
 * empty list.
 */
package com.gartebex.music.mp3player.j;

import static android.provider.BaseColumns._ID;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;

import com.gartebex.music.mp3player.n.SongDetails;

import java.util.ArrayList;

public class SongLoader {

    public static ArrayList<SongDetails> loadSongs(Context context, long artistId) {
        Cursor cursor = querySongs(context, artistId);
        ArrayList<SongDetails> list = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()){
            do {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.TITLE));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.ARTIST));
                String albumTitle = cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.ALBUM));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(AudioColumns.DURATION));
                int trackNumber = cursor.getInt(cursor.getColumnIndexOrThrow(AudioColumns.TRACK));
                long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(AudioColumns.ALBUM_ID));

                // artistId comes from the argument; the query's selection ensures each row carries
                // that same artist id.
                list.add(new SongDetails(id, albumId, artistId, title, artist, albumTitle, duration, trackNumber));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    private static Cursor querySongs(Context context, long artistId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Media.EXTERNAL_CONTENT_URI;
        // Keeps only rows flagged as music, with a non-empty title and the given artist id; for
        // artistId 42 the clause ends in artist_id=42.
        String selection = Media.IS_MUSIC + "=1" + " AND " + Media.TITLE + " != ''" + " AND " + AudioColumns.ARTIST_ID
                + "=" + artistId;
        // Rows come back in the media store's default order for audio.
        String sortOrder = Media.DEFAULT_SORT_ORDER;
        // Each column read in loadSongs must appear here, or getColumnIndexOrThrow throws.
        String[] projection = new String[]{_ID, AudioColumns.TITLE, AudioColumns.ARTIST,
                AudioColumns.ALBUM, AudioColumns.DURATION, AudioColumns.TRACK,
                AudioColumns.ALBUM_ID};
        return resolver.query(uri, projection, selection, null, sortOrder);
    }
}
