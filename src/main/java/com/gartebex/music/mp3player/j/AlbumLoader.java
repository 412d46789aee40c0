/*
 * Loads the albums of one artist from the device media store into MediaItem objects. loadAlbums
 * asks queryAlbums for a cursor over that artist's album list, reads one row per album and closes
 * the cursor before returning. The id column differs by platform level, so the projection in
 * queryAlbums and the column read in loadAlbums must pick the same name.
 */
package com.gartebex.music.mp3player.j;

import static android.provider.BaseColumns._ID;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;

import com.gartebex.music.mp3player.n.MediaItem;

import java.util.ArrayList;

public class AlbumLoader {

    public static ArrayList<MediaItem> loadAlbums(Context context, long artistId) {
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor cursor = queryAlbums(context, artistId);
        if (cursor != null && cursor.moveToFirst()){
            do {
                long id;
                // Picks the same column that queryAlbums put in its projection; if the two
                // disagree, getColumnIndexOrThrow throws IllegalArgumentException.
                String idColumn = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ? AudioColumns.ALBUM_ID : _ID;
                id = cursor.getLong(cursor.getColumnIndexOrThrow(idColumn));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.ALBUM));
                String artistName = cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.ARTIST));
                // The number of this artist's songs on the album, not the album's total.
                int songCount = cursor.getInt(cursor.getColumnIndexOrThrow(AlbumColumns.NUMBER_OF_SONGS_FOR_ARTIST));
                int albumYear = cursor.getInt(cursor.getColumnIndexOrThrow(AlbumColumns.FIRST_YEAR));

                // The artistId argument, not a cursor column, fills the artist id.
                list.add(new MediaItem(id, name, artistName, artistId, songCount, albumYear));
            } while (cursor.moveToNext());
        }

        if (cursor != null){
            cursor.close();
        }

        return list;
    }

    private static Cursor queryAlbums(Context context, long artistId) {
        String[] projection;
        String sortOrder = "album_key";
        // An artistId of -1 yields no cursor, so loadAlbums returns an empty list without
        // querying.
        if (artistId == -1) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            projection = new String[]{AudioColumns.ALBUM_ID, AudioColumns.ALBUM, AudioColumns.ARTIST,
                    AlbumColumns.NUMBER_OF_SONGS_FOR_ARTIST, AlbumColumns.FIRST_YEAR};
        }
        else {
            projection = new String[]{_ID,AudioColumns.ALBUM, AudioColumns.ARTIST,
                    AlbumColumns.NUMBER_OF_SONGS_FOR_ARTIST, AlbumColumns.FIRST_YEAR};
        }

        Uri uri = Audio.Artists.Albums.getContentUri("external", artistId);
        return context.getContentResolver().query(uri, projection, null, null, sortOrder);

    }
}
