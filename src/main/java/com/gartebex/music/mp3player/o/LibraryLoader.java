/*
 * Searches MediaStore for albums, artists and songs matching the search text and returns one flat
 * list with a header row before each non-empty section. loadInBackground calls loadAll, which runs
 * one search per kind; each search queries twice, for names starting with the text and names
 * containing it later, converts each cursor to LibraryItems and merges the two lists with prefix
 * matches first. onStartLoading and loadAll share the items field: the first start forces a load,
 * and later starts redeliver the last result.
 */
package com.gartebex.music.mp3player.o;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.o.LibraryItem.ItemType;

import java.util.ArrayList;
import java.util.List;

public class LibraryLoader extends AsyncTaskLoader<List<LibraryItem>> {
    /**
     * Null until the first load; after that each load fills a new list, so the list delivered
     * earlier, which the UI shows, never changes under it.
     */
    private ArrayList<LibraryItem> items;
    /**
     * Fixed for the loader's life with no setter, so a new search text needs a new loader.
     */
    private String query;

    public LibraryLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    /**
     * Album rows matching selection in MediaStore's default album order; a null result from query
     * becomes an empty list in albumsFromCursor.
     */
    private static Cursor queryAlbums(Context context, String selection, String[] selectionArgs) {
        String[] cols = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ARTIST_ID, MediaStore.Audio.Albums.ALBUM_ART};
        ContentResolver cr = context.getContentResolver();
        return cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cols, selection, selectionArgs, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
    }

    /**
     * Builds one ALBUM item per row, reading columns by name so projection order does not matter,
     * then closes the cursor. The album id is kept both as the long id used for de-duplication and
     * as text in albumId.
     */
    private static List<LibraryItem> albumsFromCursor(Cursor cursor) {
        List<LibraryItem> list = new ArrayList<LibraryItem>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                String artId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                LibraryItem item = new LibraryItem();
                item.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                item.type = ItemType.ALBUM;
                item.albumId = albumId;
                item.album = album;
                item.artist = artist;
                list.add(item);
            }
            while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return list;
    }

    /**
     * Artist rows matching selection in MediaStore's default artist order.
     */
    private static Cursor queryArtists(Context context, String selection, String[] selectionArgs) {
        String[] cols = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
        ContentResolver cr = context.getContentResolver();
        return cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, cols, selection, selectionArgs, MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
    }

    /**
     * Same walk as albumsFromCursor, filling ARTIST items with artistId and artist; a null cursor
     * gives an empty list.
     */
    private static List<LibraryItem> artistsFromCursor(Cursor cursor) {
        List<LibraryItem> list = new ArrayList<LibraryItem>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String artistId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                int numTracks = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
                LibraryItem item = new LibraryItem();
                item.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                item.type = ItemType.ARTIST;
                item.artistId = artistId;
                item.artist = artist;
                list.add(item);
            }
            while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return list;
    }

    private static Cursor querySongs(Context context, String selection, String[] selectionArgs) {
        return querySongsSorted(context, selection, selectionArgs, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    /**
     * Prepends the music filter to any extra selection, e.g. title LIKE ? becomes is_music AND
     * title!= '' AND title LIKE ?. The base filter has no placeholders, so selectionArgs bind only
     * to the caller's part; an empty selection leaves the base filter alone.
     */
    private static Cursor querySongsSorted(Context context, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver resolver;
        String query = "is_music AND title!= ''";
        if (!TextUtils.isEmpty(selection))
            query = query + " AND " + selection;
        String[] cols = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID};
        resolver = context.getContentResolver();
        return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, query, selectionArgs, sortOrder);
    }

    /**
     * Fills SONG items with title, artist, album and both ids as text; the literal column names
     * match the projection from querySongsSorted, and a null cursor gives an empty list.
     */
    private static ArrayList<LibraryItem> songsFromCursor(Cursor cursor) {
        ArrayList<LibraryItem> list = new ArrayList<LibraryItem>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
                String artistId = cursor.getString(cursor.getColumnIndex("artist_id"));
                String album = cursor.getString(cursor.getColumnIndex("album"));
                String artist = cursor.getString(cursor.getColumnIndex("artist"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                LibraryItem item = new LibraryItem();
                item.id = cursor.getLong(cursor.getColumnIndex("_id"));
                item.title = title;
                item.artist = artist;
                item.album = album;
                item.artistId = artistId;
                item.albumId = albumId;
                item.type = ItemType.SONG;
                list.add(item);
            }
            while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return list;
    }

    /**
     * searchText% finds names that start with the text, %_searchText% names that hold it after at
     * least one character. For Ro, Rock comes only from the first pass and Hard Rock from the
     * second, which is merged in behind the first without repeats.
     */
    private static List<LibraryItem> searchAlbums(Context context, String searchText) {
        Cursor albumCursor = queryAlbums(context, "album LIKE ?", new String[]{searchText + "%"});
        List<LibraryItem> items = albumsFromCursor(albumCursor);
        Cursor albumCursor2 = queryAlbums(context, "album LIKE ?", new String[]{"%_" + searchText + "%"});
        List<LibraryItem> items2 = albumsFromCursor(albumCursor2);
        // Taken before appending, so each second-pass item is compared only with first-pass items.
        int totalItems = items.size();
        // With no prefix matches the loop below could add nothing, since its body never runs for
        // zero items, so the second list is returned whole.
        if (items.size() == 0) {
            items.addAll(items2);
            return items;
        }
        for (LibraryItem item2 : items2) {
            long id = item2.id;
            // Append only albums that the prefix search did not already find
            for (int i = 0; i < totalItems && id != items.get(i).id; i++) {
                if (i == totalItems - 1)
                    items.add(item2);
            }
        }
        return items;
    }

    /**
     * Same two-pass search and merge as searchAlbums, on artist names.
     */
    private static List<LibraryItem> searchArtists(Context context, String searchText) {
        Cursor artistCursor = queryArtists(context, "artist LIKE ?", new String[]{searchText + "%"});
        List<LibraryItem> libraryItems = artistsFromCursor(artistCursor);
        Cursor artistCursor2 = queryArtists(context, "artist LIKE ?", new String[]{"%_" + searchText + "%"});
        List<LibraryItem> libraryItems2 = artistsFromCursor(artistCursor2);
        int totalItems = libraryItems.size();

        if (libraryItems.size() == 0) {
            libraryItems.addAll(libraryItems2);
            return libraryItems;
        }
        for (LibraryItem item2 : libraryItems2) {
            long id = item2.id;
            // Append only artists that the prefix search did not already find
            for (int i = 0; i < totalItems && id != libraryItems.get(i).id; i++) {
                if (i == totalItems - 1)
                    libraryItems.add(item2);
            }
        }
        return libraryItems;
    }

    private static List<LibraryItem> searchSongs(Context context, String searchText) {
        // Prefix matches come first, then inner matches. A title that holds the text again after
        // its start matches both patterns, so the inner pass leaves prefix matches out.
        List<LibraryItem> songs = songsFromCursor(querySongs(context, "title LIKE ?", new String[]{searchText + "%"}));
        // Exclusion happens in the query, so no id comparison loop is needed as in the album and
        // artist searches.
        songs.addAll(songsFromCursor(querySongs(context, "title LIKE ? AND title NOT LIKE ?", new String[]{"%_" + searchText + "%", searchText + "%"})));
        return songs;
    }

    /**
     * Sections go in the order albums, artists, songs, each only when non-empty. With no matches
     * at all the result is an empty list, still cached, so a restart redelivers it instead of
     * querying again.
     */
    private List<LibraryItem> loadAll() {
        items = new ArrayList<LibraryItem>();
        List<LibraryItem> albums = searchAlbums(getContext(), query);
        List<LibraryItem> artists = searchArtists(getContext(), query);
        List<LibraryItem> songs = searchSongs(getContext(), query);
        if (albums.size() > 0) {
            // Header rows set only type and title; their id stays 0.
            LibraryItem item = new LibraryItem();
            item.type = ItemType.GROUP;
            // Section name followed by its size in parentheses, e.g. 3 albums append (3).
            item.title = getContext().getString(R.string.albums_title).concat("(").concat(Integer.toString(albums.size())).concat(")");
            this.items.add(item);
            this.items.addAll(albums);
        }
        if (artists.size() > 0) {
            LibraryItem item = new LibraryItem();
            item.type = ItemType.GROUP;
            item.title = getContext().getString(R.string.artists_title).concat("(").concat(Integer.toString(artists.size())).concat(")");
            this.items.add(item);
            this.items.addAll(artists);
        }
        if (songs.size() > 0) {
            LibraryItem item = new LibraryItem();
            item.type = ItemType.GROUP;
            item.title = getContext().getString(R.string.songs_title).concat("(").concat(Integer.toString(songs.size())).concat(")");
            this.items.add(item);
            this.items.addAll(songs);
        }
        return items;
    }

    @Override
    public List<LibraryItem> loadInBackground() {
        return loadAll();
    }

    /**
     * Delivers the cached results, or starts a new load when there are none.
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (items == null) {
            forceLoad();
        } else {
            deliverResult(items);
        }
    }
}
