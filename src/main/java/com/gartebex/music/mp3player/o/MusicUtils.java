package com.gartebex.music.mp3player.o;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.SubMenu;
import android.widget.Toast;

import com.gartebex.music.mp3player.MediaPlaybackService2;
import com.gartebex.music.mp3player.MediaUris;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.n.SongDetails;
import com.gartebex.music.mp3player.service.MediaPlaybackService;

import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * The lists' calls into the playback service and the media store.
 */
public class MusicUtils {

    /** The bound playback service, or null while no screen is bound to it. */
    public static MediaPlaybackService2 service = null;

    private static final HashMap<Context, ServiceBinder> connectionMap = new HashMap<>();

    /** Album art by album id. */
    private static final LruCache<Long, Bitmap> artworkCache = new LruCache<>(64);

    /** What bindToService hands back, to be given to unbindFromService. */
    public static class ServiceHandle {
        final ContextWrapper wrappedContext;

        ServiceHandle(ContextWrapper context) {
            wrappedContext = context;
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        private final ServiceConnection callback;

        ServiceBinder(ServiceConnection callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = MediaPlaybackService2.Stub.asInterface(binder);
            if (callback != null) {
                callback.onServiceConnected(className, binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (callback != null) {
                callback.onServiceDisconnected(className);
            }
            service = null;
        }
    }

    /**
     * Starts the playback service, so it outlives the screens, and binds to it. Returns null when
     * the binding fails.
     */
    public static ServiceHandle bindToService(Context context, ServiceConnection callback) {
        ContextWrapper wrapper = new ContextWrapper(context);
        Intent intent = new Intent(wrapper, MediaPlaybackService.class);
        wrapper.startService(intent);
        ServiceBinder binder = new ServiceBinder(callback);
        if (wrapper.bindService(intent, binder, Context.BIND_AUTO_CREATE)) {
            connectionMap.put(wrapper, binder);
            return new ServiceHandle(wrapper);
        }
        return null;
    }

    public static void unbindFromService(ServiceHandle token) {
        if (token == null) {
            return;
        }
        ServiceBinder binder = connectionMap.remove(token.wrappedContext);
        if (binder == null) {
            return;
        }
        token.wrappedContext.unbindService(binder);
        if (connectionMap.isEmpty()) {
            service = null;
        }
    }

    public static long getCurrentAudioId() {
        try {
            return service != null ? service.getAudioId() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public static long getCurrentAlbumId() {
        try {
            return service != null ? service.getAlbumId() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public static long getCurrentArtistId() {
        try {
            return service != null ? service.getArtistId() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    /**
     * Plays list from position. Unless force is set, a list that is already the queue, playing at
     * that position, goes on playing as it is.
     */
    public static void playAll(Context context, long[] list, int position, boolean force) {
        if (list == null || list.length == 0 || service == null) {
            return;
        }
        try {
            if (!force && service.getQueuePosition() == position && Arrays.equals(list, service.getQueue())
                    && service.getState() == MediaPlaybackService.STATE_PLAYING) {
                return;
            }
            service.open(list, Math.max(position, 0));
        } catch (RemoteException ignored) {
        }
    }

    /** Plays every row of the cursor, from position. */
    public static void playAll(Context context, Cursor cursor, int position, boolean force) {
        playAll(context, getSongListForCursor(cursor), position, force);
    }

    public static void playNext(Context context, long[] list) {
        enqueue(list, MediaPlaybackService.NEXT);
    }

    public static void addToQueue(Context context, long[] list) {
        enqueue(list, MediaPlaybackService.LAST);
    }

    private static void enqueue(long[] list, int action) {
        if (service == null) {
            return;
        }
        try {
            service.enqueue(list, action);
        } catch (RemoteException ignored) {
        }
    }

    /** Member cursors of playlists and genres carry the track's id as AUDIO_ID, others as _ID. */
    private static long[] getSongListForCursor(Cursor cursor) {
        if (cursor == null) {
            return new long[0];
        }
        int column = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        if (column < 0) {
            column = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        }
        long[] list = new long[cursor.getCount()];
        cursor.moveToPosition(-1);
        for (int i = 0; cursor.moveToNext(); i++) {
            list[i] = cursor.getLong(column);
        }
        return list;
    }

    private static final String MUSIC = MediaStore.Audio.Media.IS_MUSIC + "=1";

    private static long[] querySongList(Context context, Uri uri, String idColumn, String selection, String[] args, String sortOrder) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{idColumn}, selection, args, sortOrder);
        long[] list = new long[0];
        if (cursor != null) {
            list = getSongListForCursor(cursor);
            cursor.close();
        }
        return list;
    }

    public static long[] getSongListForAlbum(Context context, long albumId) {
        return querySongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID,
                MUSIC + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?", new String[]{String.valueOf(albumId)}, MediaStore.Audio.Media.TRACK);
    }

    public static long[] getSongListForArtist(Context context, long artistId) {
        return querySongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID,
                MUSIC + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?", new String[]{String.valueOf(artistId)},
                MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK);
    }

    public static long[] getSongListForGenre(Context context, long genreId) {
        return querySongList(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                MediaStore.Audio.Genres.Members.AUDIO_ID, MUSIC, null, MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER);
    }

    /** The track's details, or an empty SongDetails when the id is not in the media store. */
    public static SongDetails getSongDetails(ContentResolver resolver, String id) {
        String[] projection = {BaseColumns._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.YEAR};
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                BaseColumns._ID + "=?", new String[]{id}, null);
        SongDetails details = new SongDetails();
        if (c != null) {
            if (c.moveToFirst()) {
                details = new SongDetails(c.getLong(0), c.getLong(1), c.getLong(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getInt(6), c.getInt(7));
            }
            c.close();
        }
        return details;
    }

    /** An ID3 genre number, as "13" or "(13)", becomes its name; other names stay as they are. */
    public static String formatGenreName(String name) {
        if (name != null && name.matches("\\(?\\d+\\)?")) {
            String genre = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(name.replaceAll("\\D", "")));
            if (genre != null) {
                return genre;
            }
        }
        return name;
    }

    /** secs as m:ss, or h:mm:ss from an hour on. */
    public static String makeTimeString(Context context, long secs) {
        if (secs >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
        }
        return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
    }

    private static boolean isArtworkEnabled() {
        return PrefsReader.getBoolean("albumart.enabled", true);
    }

    /** The album's art from the cache alone; null when it isn't there or art is turned off. */
    public static Bitmap getCachedArtwork(Context context, long albumId) {
        return isArtworkEnabled() ? artworkCache.get(albumId) : null;
    }

    /** Drops the album's art from the cache, after it has changed. */
    public static void invalidateArtwork(long albumId) {
        artworkCache.remove(albumId);
    }

    /**
     * The album's art, read through the media store's album-art uri into the cache. Null when the
     * album has none or art is turned off.
     */
    public static Bitmap getArtwork(Context context, long albumId) {
        Bitmap bitmap = getCachedArtwork(context, albumId);
        if (bitmap != null || !isArtworkEnabled()) {
            return bitmap;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(MediaUris.baseUri, albumId));
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            return null;
        }
        if (bitmap != null) {
            artworkCache.put(albumId, bitmap);
        }
        return bitmap;
    }

    public static Bitmap getArtwork(Context context, long albumId, int width, int height) {
        Bitmap bitmap = getArtwork(context, albumId);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Fills the submenu with "new playlist" (item 129) and one item 130 for each playlist, whose
     * intent carries the playlist's id as the extra "playlist".
     */
    public static void makePlaylistMenu(ContentResolver resolver, SubMenu sub) {
        sub.clear();
        sub.add(1, 129, 0, R.string.new_playlist);
        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
        if (c != null) {
            while (c.moveToNext()) {
                Intent intent = new Intent();
                intent.putExtra("playlist", c.getLong(0));
                sub.add(1, 130, 0, c.getString(1)).setIntent(intent);
            }
            c.close();
        }
    }

    /** The template (such as "Playlist %d") with the first number no playlist is named with. */
    public static String makePlaylistName(ContentResolver resolver, String template) {
        HashSet<String> names = new HashSet<>();
        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
            c.close();
        }
        int num = 1;
        while (names.contains(String.format(template, num))) {
            num++;
        }
        return String.format(template, num);
    }

    public static void createPlaylist(Context context, String name, long[] ids) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            addToPlaylist(context, ContentUris.parseId(uri), ids);
        }
    }

    /** Appends ids to the end of the playlist. */
    public static void addToPlaylist(Context context, long playlistId, long[] ids) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        int base = 0;
        if (c != null) {
            base = c.getCount();
            c.close();
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        resolver.bulkInsert(uri, values);
    }

    /** Deletes the tracks from the queue, the media store and the storage. */
    public static void deleteTracks(Context context, long[] ids) {
        if (ids.length == 0) {
            return;
        }
        StringBuilder selection = new StringBuilder(BaseColumns._ID + " IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        selection.append(")");
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.Media.DATA}, selection.toString(), args, null);
        if (c != null) {
            while (c.moveToNext()) {
                try {
                    if (service != null) {
                        service.removeTrack(c.getLong(0));
                    }
                } catch (RemoteException ignored) {
                }
                new File(c.getString(1)).delete();
            }
            c.close();
        }
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection.toString(), args);
    }

    public static void shareTrack(Context context, long id) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_via));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void setRingtone(Context context, long id) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        String title = getSongDetails(context.getContentResolver(), String.valueOf(id)).title;
        Toast.makeText(context, String.format(context.getString(R.string.ringtone_set), title), Toast.LENGTH_SHORT).show();
    }

    /** Asks for the write-settings grant; the main screen sets the ringtone when it comes back. */
    public static void requestWriteSettings(Context context, long id) {
        AppUtils.requestWriteSettings(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
    }
}
