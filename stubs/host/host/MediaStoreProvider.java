/*
 * Stand-in for Android's media store: the device's media database (the ContentProvider for the
 * authority "media") and the media scanner that fills it. Android's own is not on these machines,
 * so the start run and the tests register this one under Robolectric. It keeps its rows in SQLite
 * and every audio row comes from a real file scanned here, its tags read with jaudiotagger. It
 * answers the URIs, columns, selections and sort orders the app uses: audio media, albums,
 * artists, artists/#/albums, genres, genres/#/members, playlists, playlists/#/members,
 * albumart/# (the album's embedded art) and images, plus the "scan_file" call that
 * MediaScannerConnection and MediaStore.scanFile make.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ARTISTS = 4;
    private static final int ARTIST_ALBUMS = 5;
    private static final int GENRES = 6;
    private static final int GENRE_MEMBERS = 7;
    private static final int PLAYLISTS = 8;
    private static final int PLAYLIST_MEMBERS = 9;
    private static final int ALBUMART = 10;
    private static final int ALBUMART_ID = 11;
    private static final int IMAGES = 12;
    private static final int IMAGE_ID = 13;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The first segment is the volume ("external", "external_primary" or "internal").
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "*/audio/albumart", ALBUMART);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUMART_ID);
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGE_ID);
    }

    /**
     * The audio columns other than _id, shared by the audio table and the member views.
     */
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type,"
            + " date_added, date_modified, title, title_key, artist, artist_id, artist_key,"
            + " album, album_id, album_key, album_artist, genre, genre_id, genre_key, composer,"
            + " duration, track, year, bookmark, is_music, is_podcast, is_ringtone, is_alarm,"
            + " is_notification, is_audiobook, is_recording";

    /**
     * The album_art column: the art file recorded for the album, or null.
     */
    private static final String ALBUM_ART_PATH =
            "(SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id)";

    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE NOT NULL,"
                    + " _display_name TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
                    + " date_modified INTEGER, title TEXT, title_key TEXT, artist TEXT,"
                    + " artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
                    + " album_key TEXT, album_artist TEXT, genre TEXT, genre_id INTEGER,"
                    + " genre_key TEXT, composer TEXT, duration INTEGER, track INTEGER,"
                    + " year INTEGER, bookmark INTEGER, is_music INTEGER DEFAULT 1,"
                    + " is_podcast INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
                    + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                    + " is_audiobook INTEGER DEFAULT 0, is_recording INTEGER DEFAULT 0)",
            // Names to ids: an artist, album or genre keeps its id for as long as the store lives.
            "CREATE TABLE artist_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
            "CREATE TABLE album_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
            "CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
            "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT,"
                    + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER)",
            // Albums and artists are built from the audio rows, so they follow every scan and delete.
            "CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, album_key,"
                    + " MIN(artist) AS artist, MIN(artist_id) AS artist_id,"
                    + " MIN(artist_key) AS artist_key, COUNT(*) AS numsongs,"
                    + " MIN(year) AS minyear, MAX(year) AS maxyear, " + ALBUM_ART_PATH
                    + " AS album_art FROM audio GROUP BY album_id",
            "CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key,"
                    + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                    + " FROM audio GROUP BY artist_id",
            "CREATE VIEW genre_info AS SELECT _id, name FROM genres"
                    + " WHERE _id IN (SELECT genre_id FROM audio)",
            "CREATE VIEW genre_member_info AS SELECT _id, _id AS audio_id, " + AUDIO_COLUMNS
                    + " FROM audio WHERE genre_id IS NOT NULL",
            "CREATE VIEW playlist_member_info AS SELECT playlist_members._id AS _id, audio_id,"
                    + " playlist_id, play_order, " + AUDIO_COLUMNS
                    + " FROM playlist_members JOIN audio ON audio._id = playlist_members.audio_id",
    };

    /**
     * jaudiotagger reports every file it reads at level INFO; only its warnings are kept. The
     * logger is held here so the setting is not lost when it is garbage-collected.
     */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    private SQLiteOpenHelper helper;

    /**
     * Every URI a cursor was handed out for. On a device a change under media/external reaches
     * every observer below it; Robolectric tells only observers at or above the URI notified, so
     * each of these is notified by itself (see notifyAudioChanged).
     */
    private final Set<Uri> queriedUris = Collections.synchronizedSet(new LinkedHashSet<Uri>());

    @Override
    public boolean onCreate() {
        TAGGER_LOG.setLevel(Level.WARNING);
        TagOptionSingleton.getInstance().setAndroid(true);
        // No name: an in-memory database, new for each run.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // ---------------------------------------------------------------- scanning

    /**
     * Scans every file under dir, in name order, and returns how many audio files it stored.
     */
    public int scanFolder(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                count += scanFolder(file);
            } else if (mimeTypeOf(file).startsWith("audio/") && scanFile(file) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads one file into the store, as the device scanner does when a file changes: an audio
     * file's row is added or refreshed from its tags (keeping its _id), an image gets an images
     * row, and a file that no longer exists loses its row. Returns the row's URI, or null.
     */
    public synchronized Uri scanFile(File file) {
        File canonical;
        try {
            canonical = file.getCanonicalFile();
        } catch (IOException e) {
            canonical = file.getAbsoluteFile();
        }
        String path = canonical.getPath();
        SQLiteDatabase db = helper.getWritableDatabase();
        String mimeType = mimeTypeOf(canonical);
        if (!canonical.isFile()) {
            int gone = db.delete("audio", "_data=?", new String[]{path});
            db.delete("images", "_data=?", new String[]{path});
            if (gone > 0) {
                dropOrphans(db);
                notifyAudioChanged();
            }
            return null;
        }
        if (mimeType.startsWith("image/")) {
            return scanImage(db, canonical, mimeType);
        }
        if (!mimeType.startsWith("audio/")) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", canonical.getName());
        values.put("_size", canonical.length());
        values.put("mime_type", mimeType);
        values.put("date_modified", canonical.lastModified() / 1000);
        String title = null;
        String artist = null;
        String album = null;
        String genre = null;
        Artwork artwork = null;
        try {
            org.jaudiotagger.audio.AudioFile audioFile = AudioFileIO.read(canonical);
            values.put("duration", Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000));
            Tag tag = audioFile.getTag();
            if (tag != null) {
                title = tag.getFirst(FieldKey.TITLE);
                artist = tag.getFirst(FieldKey.ARTIST);
                album = tag.getFirst(FieldKey.ALBUM);
                genre = tag.getFirst(FieldKey.GENRE);
                values.put("album_artist", emptyToNull(tag.getFirst(FieldKey.ALBUM_ARTIST)));
                values.put("composer", emptyToNull(tag.getFirst(FieldKey.COMPOSER)));
                values.put("year", leadingNumber(tag.getFirst(FieldKey.YEAR)));
                values.put("track", leadingNumber(tag.getFirst(FieldKey.TRACK)));
                artwork = tag.getFirstArtwork();
            }
        } catch (Exception e) {
            // Unreadable tags or audio frames: the file is still listed, named after itself.
            System.err.println("MediaStoreProvider: cannot read " + path + ": " + e);
        }
        if (isEmpty(title)) {
            String name = canonical.getName();
            title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        }
        if (isEmpty(artist)) {
            artist = MediaStore.UNKNOWN_STRING;
        }
        if (isEmpty(album)) {
            album = MediaStore.UNKNOWN_STRING;
        }
        long albumId = idOf(db, "album_names", album);
        values.put("title", title);
        values.put("title_key", keyOf(title));
        values.put("artist", artist);
        values.put("artist_id", idOf(db, "artist_names", artist));
        values.put("artist_key", keyOf(artist));
        values.put("album", album);
        values.put("album_id", albumId);
        values.put("album_key", keyOf(album));
        if (isEmpty(genre)) {
            values.putNull("genre");
            values.putNull("genre_id");
            values.putNull("genre_key");
        } else {
            values.put("genre", genre);
            values.put("genre_id", idOf(db, "genres", genre));
            values.put("genre_key", keyOf(genre));
        }

        long id = upsert(db, "audio", path, values);
        if (artwork != null && artFileOf(db, albumId) == null) {
            saveArt(db, albumId, artwork.getBinaryData(), artwork.getMimeType());
        }
        notifyAudioChanged();
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** Refreshes the table's row for the file at path, keeping its _id, or adds one. */
    private static long upsert(SQLiteDatabase db, String table, String path, ContentValues values) {
        Cursor existing = db.query(table, new String[]{"_id"}, "_data=?", new String[]{path},
                null, null, null);
        try {
            if (existing.moveToFirst()) {
                long id = existing.getLong(0);
                db.update(table, values, "_id=?", new String[]{String.valueOf(id)});
                return id;
            }
            values.put("date_added", System.currentTimeMillis() / 1000);
            return db.insert(table, null, values);
        } finally {
            existing.close();
        }
    }

    private Uri scanImage(SQLiteDatabase db, File file, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("_size", file.length());
        values.put("mime_type", mimeType);
        values.put("date_modified", file.lastModified() / 1000);
        long id = upsert(db, "images", file.getPath(), values);
        notify(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * MediaStore.scanFile (which MediaScannerConnection.scanFile calls) asks for "scan_file" with
     * the path as arg, and takes the scanned row's URI from Intent.EXTRA_STREAM.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("scan_file".equals(method)) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
            return result;
        }
        return super.call(method, arg, extras);
    }

    // ---------------------------------------------------------------- queries

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        List<String> segments = uri.getPathSegments();
        String where;
        // The URI's id, if it names one, is the first argument of the query.
        Long uriId = null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (match) {
            case AUDIO:
                builder.setTables("audio");
                where = null;
                break;
            case AUDIO_ID:
                builder.setTables("audio");
                where = "_id=?";
                uriId = ContentUris.parseId(uri);
                break;
            case ALBUMS:
                builder.setTables("album_info");
                where = null;
                break;
            case ARTISTS:
                builder.setTables("artist_info");
                where = null;
                break;
            case ARTIST_ALBUMS:
                // The albums this artist has songs on: numsongs counts the whole album,
                // numsongs_by_artist only this artist's songs.
                builder.setTables("(SELECT album_id AS _id, album_id, album, album_key, artist,"
                        + " artist_id, artist_key, COUNT(*) AS numsongs_by_artist,"
                        + " (SELECT COUNT(*) FROM audio AS a WHERE a.album_id = audio.album_id)"
                        + " AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, "
                        + ALBUM_ART_PATH + " AS album_art FROM audio WHERE artist_id=?"
                        + " GROUP BY album_id)");
                where = null;
                uriId = idAt(segments, 3);
                break;
            case GENRES:
                builder.setTables("genre_info");
                where = null;
                break;
            case GENRE_MEMBERS:
                builder.setTables("genre_member_info");
                where = "genre_id=?";
                uriId = idAt(segments, 3);
                break;
            case PLAYLISTS:
                builder.setTables("playlists");
                where = null;
                break;
            case PLAYLIST_MEMBERS:
                builder.setTables("playlist_member_info");
                where = "playlist_id=?";
                uriId = idAt(segments, 3);
                if (sortOrder == null) {
                    sortOrder = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
                }
                break;
            case IMAGES:
                builder.setTables("images");
                where = null;
                break;
            case IMAGE_ID:
                builder.setTables("images");
                where = "_id=?";
                uriId = ContentUris.parseId(uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Every file scanned here counts as external storage; the internal volume is empty.
        if ("internal".equals(segments.get(0))) {
            where = where == null ? "0" : where + " AND 0";
        }
        if (uriId != null) {
            selectionArgs = withArg(uriId, selectionArgs);
        }
        if (where != null) {
            builder.appendWhere(where);
        }
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder, uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        queriedUris.add(uri.buildUpon().clearQuery().build());
        return cursor;
    }

    /**
     * The app never asks for a URI's type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    // ---------------------------------------------------------------- changes

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> segments = uri.getPathSegments();
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS: {
                if (!row.containsKey("date_added")) {
                    row.put("date_added", now);
                }
                row.put("date_modified", now);
                long id = db.insert("playlists", null, row);
                notifyAudioChanged();
                return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
            }
            case PLAYLIST_MEMBERS: {
                long playlistId = idAt(segments, 3);
                row.put("playlist_id", playlistId);
                if (!row.containsKey("play_order")) {
                    row.put("play_order", longQuery(db, "SELECT IFNULL(MAX(play_order) + 1, 0)"
                            + " FROM playlist_members WHERE playlist_id=?", String.valueOf(playlistId)));
                }
                long id = db.insert("playlist_members", null, row);
                notifyAudioChanged();
                return id < 0 ? null : ContentUris.withAppendedId(uri, id);
            }
            case ALBUMART: {
                long id = db.insertWithOnConflict("album_art", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                notifyAudioChanged();
                return id < 0 ? null : ContentUris.withAppendedId(uri, row.getAsLong("album_id"));
            }
            case IMAGES: {
                if (!row.containsKey("date_added")) {
                    row.put("date_added", now);
                }
                long id = db.insertWithOnConflict("images", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                notify(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
    }

    /**
     * Deleting audio rows leaves the files alone (the app deletes those itself) and drops the
     * rows' playlist entries.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> segments = uri.getPathSegments();
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                count = db.delete("audio", selection, selectionArgs);
                break;
            case AUDIO_ID:
                count = db.delete("audio", and("_id=?", selection), withArg(ContentUris.parseId(uri), selectionArgs));
                break;
            case GENRES:
                count = db.delete("genres", selection, selectionArgs);
                break;
            case PLAYLISTS:
                count = db.delete("playlists", selection, selectionArgs);
                break;
            case PLAYLIST_MEMBERS:
                count = db.delete("playlist_members", and("playlist_id=?", selection), withArg(idAt(segments, 3), selectionArgs));
                break;
            case ALBUMART_ID:
                count = deleteArt(db, and("album_id=?", selection), withArg(ContentUris.parseId(uri), selectionArgs));
                break;
            default:
                throw new UnsupportedOperationException("Cannot delete from " + uri);
        }
        if (count > 0) {
            dropOrphans(db);
            notifyAudioChanged();
        }
        return count;
    }

    /**
     * The app changes no rows in place.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot update " + uri);
    }

    // ---------------------------------------------------------------- files

    /**
     * albumart/# opens the album's art: the file recorded for it, else the first embedded picture
     * found in the album's tracks, written once to a cache file. An album with no art throws
     * FileNotFoundException, as on a device.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = null;
        if (MATCHER.match(uri) == ALBUMART_ID) {
            file = artOf(helper.getWritableDatabase(), ContentUris.parseId(uri));
        }
        if (file == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private synchronized File artOf(SQLiteDatabase db, long albumId) {
        File recorded = artFileOf(db, albumId);
        if (recorded != null) {
            return recorded;
        }
        Cursor cursor = db.query("audio", new String[]{"_data"}, "album_id=?", new String[]{String.valueOf(albumId)},
                null, null, "track, title_key");
        try {
            while (cursor.moveToNext()) {
                try {
                    Tag tag = AudioFileIO.read(new File(cursor.getString(0))).getTag();
                    Artwork artwork = tag == null ? null : tag.getFirstArtwork();
                    if (artwork != null) {
                        return saveArt(db, albumId, artwork.getBinaryData(), artwork.getMimeType());
                    }
                } catch (Exception e) {
                    // An unreadable track has no art to give; try the next one.
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * The art file recorded for the album, if the file is still there.
     */
    private static File artFileOf(SQLiteDatabase db, long albumId) {
        Cursor cursor = db.query("album_art", new String[]{"_data"}, "album_id=?", new String[]{String.valueOf(albumId)},
                null, null, null);
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                File file = new File(cursor.getString(0));
                return file.isFile() ? file : null;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private File saveArt(SQLiteDatabase db, long albumId, byte[] data, String mimeType) {
        File dir = new File(getContext().getCacheDir(), "albumthumbs");
        dir.mkdirs();
        String extension = "image/png".equals(mimeType) ? ".png" : ".jpg";
        File file = new File(dir, albumId + "_" + System.currentTimeMillis() + extension);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("album_id", albumId);
        values.put("_data", file.getPath());
        db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return file;
    }

    /**
     * Drops album_art rows, and the cache files this store wrote for them, so the next open
     * extracts the art again.
     */
    private int deleteArt(SQLiteDatabase db, String where, String[] whereArgs) {
        String cacheDir = new File(getContext().getCacheDir(), "albumthumbs").getPath();
        Cursor cursor = db.query("album_art", new String[]{"_data"}, where, whereArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && path.startsWith(cacheDir)) {
                    new File(path).delete();
                }
            }
        } finally {
            cursor.close();
        }
        return db.delete("album_art", where, whereArgs);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Removes what pointed at deleted rows: playlist entries of gone tracks or playlists, and the
     * genre of tracks whose genre row was deleted.
     */
    private static void dropOrphans(SQLiteDatabase db) {
        db.execSQL("DELETE FROM playlist_members WHERE audio_id NOT IN (SELECT _id FROM audio)"
                + " OR playlist_id NOT IN (SELECT _id FROM playlists)");
        db.execSQL("UPDATE audio SET genre_id=NULL, genre=NULL, genre_key=NULL"
                + " WHERE genre_id NOT IN (SELECT _id FROM genres)");
    }

    /**
     * Every list built from the audio rows may have changed: the top-level lists and every URI
     * queried so far (genres/#/members, artists/#/albums, ...) are notified. An observer of a
     * top-level list may hear one change more than once.
     */
    private void notifyAudioChanged() {
        Set<Uri> uris = new LinkedHashSet<Uri>(Arrays.asList(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                Uri.parse("content://media/external/audio/albumart")));
        synchronized (queriedUris) {
            uris.addAll(queriedUris);
        }
        for (Uri uri : uris) {
            notify(uri);
        }
    }

    private void notify(Uri uri) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    private static long idOf(SQLiteDatabase db, String table, String name) {
        Cursor cursor = db.query(table, new String[]{"_id"}, "name=?", new String[]{name}, null,
                null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        return db.insert(table, null, values);
    }

    private static long longQuery(SQLiteDatabase db, String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** args with the id put first, for a where clause that starts with the URI's id. */
    private static String[] withArg(long id, String[] args) {
        String[] all = new String[args == null ? 1 : args.length + 1];
        all[0] = String.valueOf(id);
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    private static long idAt(List<String> segments, int index) {
        return Long.parseLong(segments.get(index));
    }

    private static String and(String where, String selection) {
        if (isEmpty(selection)) {
            return where;
        }
        return where == null ? selection : where + " AND (" + selection + ")";
    }

    /**
     * Sort and search keys: the name lower-cased.
     */
    private static String keyOf(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * The number a field starts with ("2019-05-01" gives 2019, "3/12" gives 3), or null.
     */
    private static Integer leadingNumber(String text) {
        if (text == null) {
            return null;
        }
        int end = 0;
        while (end < text.length() && end < 9 && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end == 0 ? null : Integer.valueOf(text.substring(0, end));
    }

    private static String mimeTypeOf(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        if (extension.equals("mp3")) return "audio/mpeg";
        if (extension.equals("m4a") || extension.equals("mp4") || extension.equals("aac")) return "audio/mp4";
        if (extension.equals("ogg") || extension.equals("oga")) return "audio/ogg";
        if (extension.equals("flac")) return "audio/flac";
        if (extension.equals("wav")) return "audio/x-wav";
        if (extension.equals("wma")) return "audio/x-ms-wma";
        if (extension.equals("jpg") || extension.equals("jpeg")) return "image/jpeg";
        if (extension.equals("png")) return "image/png";
        return "";
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String emptyToNull(String text) {
        return isEmpty(text) ? null : text;
    }
}
