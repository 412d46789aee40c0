/*
 * The host's part of running the app under Robolectric, for the start run and the tests: what a
 * phone would provide and Robolectric does not. It registers the media store stand-in filled from
 * a folder of audio files, grants the storage permissions, gives MediaPlayer the stored tracks'
 * durations, creates the playback service and hands its binder to bindService, and idles the
 * main looper while background work (loaders, AsyncTasks, scans) arrives.
 */
package host;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.service.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private Host() {
    }

    /**
     * Registers the media store stand-in for the authority "media" and scans musicDir into it.
     */
    public static MediaStoreProvider setUpMediaStore(File musicDir) {
        MediaStoreProvider store = Robolectric.buildContentProvider(MediaStoreProvider.class)
                .create("media").get();
        store.scanFolder(musicDir);
        return store;
    }

    public static void grantStoragePermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES);
    }

    /**
     * Lets MediaPlayer take each stored track, by file path or by its audio content URI: the
     * duration is the one the store read from the file. Any other source is refused, as
     * Robolectric does for a source it knows nothing of.
     */
    public static void registerMediaInfo(final Application app) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                Cursor cursor = app.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{"_id", "_data", "duration"}, null, null, null);
                if (cursor == null) {
                    return null;
                }
                try {
                    while (cursor.moveToNext()) {
                        Uri uri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                        if (source.equals(DataSource.toDataSource(cursor.getString(1)))
                                || source.equals(DataSource.toDataSource(app, uri))) {
                            return new ShadowMediaPlayer.MediaInfo(cursor.getInt(2), 0);
                        }
                    }
                    return null;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Creates the playback service and makes bindService hand out its binder, since Robolectric
     * does not create a service for a binding.
     */
    public static MediaPlaybackService startPlaybackService(Application app) {
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class)
                .create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(app, MediaPlaybackService.class)));
        return service;
    }

    /**
     * Runs the main looper's due tasks, again and again, until the condition holds or timeoutMs
     * has passed; returns whether it held. Results from background threads (loaders, AsyncTasks,
     * scans) arrive as tasks posted to the main looper.
     */
    public static boolean idle(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Keeps the main looper running for timeMs, for work with no result to wait on.
     */
    public static void idle(long timeMs) {
        idle(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return false;
            }
        }, timeMs);
    }

    /**
     * What a person reads on the screen under view: a line for each shown text, and one line for
     * each row of a list, its texts joined with " | ".
     */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        appendText(view, out, false);
        return out.toString();
    }

    private static void appendText(View view, StringBuilder out, boolean inRow) {
        if (!view.isShown()) {
            return;
        }
        boolean row = !inRow && (view.getParent() instanceof RecyclerView || view.getParent() instanceof AbsListView);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            boolean first = out.length() == 0 || out.charAt(out.length() - 1) == '\n';
            out.append(inRow && !first ? " | " : "").append(((TextView) view).getText()).append(inRow ? "" : "\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), out, inRow || row);
            }
        }
        if (row) {
            out.append("\n");
        }
    }

    /** Lays the view out at the screen's size and writes its picture to file as a PNG. */
    public static void writePng(View view, File file) throws IOException {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
