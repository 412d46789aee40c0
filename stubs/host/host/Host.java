/*
 * The host's part of running the app under Robolectric, for the start run and the tests: what a
 * phone would provide and Robolectric does not. It registers the media store stand-in filled from
 * a folder of audio files, grants the storage permissions, gives MediaPlayer the stored tracks'
 * durations, creates the playback service and hands its binder to bindService, gives the audio
 * effects a phone's settings, and idles the main looper while background work (loaders,
 * AsyncTasks, scans) arrives.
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
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.service.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.UUID;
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
     * Lists the bass boost, virtualizer and preset reverb that a phone offers, which
     * AudioEffect.queryEffects reports. Together with the shadows below (named in the run's
     * {@code @Config(shadows = ...)}) the effects behave as on a phone.
     */
    public static void addAudioEffects() {
        String[][] effects = {{AudioEffect.EFFECT_TYPE_BASS_BOOST.toString(), "Bass Boost"},
                {AudioEffect.EFFECT_TYPE_VIRTUALIZER.toString(), "Virtualizer"},
                {AudioEffect.EFFECT_TYPE_PRESET_REVERB.toString(), "Preset Reverb"}};
        for (String[] effect : effects) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(effect[0],
                    UUID.nameUUIDFromBytes(effect[1].getBytes()).toString(), AudioEffect.EFFECT_INSERT, effect[1], "host"));
        }
    }

    /**
     * A phone's equalizer: five bands of -15..15 dB and ten presets, each of which sets the bands
     * to its levels. Robolectric's reports a range of {0, 0} and no presets.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk",
                "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
        /** The five band levels of each preset, in millibels. */
        static final short[][] LEVELS = {{300, 0, 0, 0, 300}, {600, 300, -300, 300, 300},
                {600, 0, 300, 300, 0}, {0, 0, 0, 0, 0}, {300, 0, 0, 300, -300},
                {600, 300, 900, 300, 0}, {600, 300, 0, 300, 300}, {300, 300, -300, 300, 600},
                {-300, 300, 600, 300, -300}, {600, 300, -300, 300, 600}};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            int what = AudioEffect.byteArrayToInt(param.array());
            if (what == Equalizer.PARAM_LEVEL_RANGE) {
                return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                        AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
            } else if (what == Equalizer.PARAM_GET_NUM_OF_PRESETS) {
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) PRESETS.length)));
            } else if (what == Equalizer.PARAM_GET_PRESET_NAME) {
                // The name ends with a 0 byte, where Equalizer stops reading it.
                return Optional.of(ByteBuffer.wrap((PRESETS[AudioEffect.byteArrayToInt(param.array(), 4)] + "\0").getBytes()));
            }
            return super.getDefaultParameter(param);
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            if (AudioEffect.byteArrayToInt(param) == Equalizer.PARAM_CURRENT_PRESET) {
                short preset = AudioEffect.byteArrayToShort(value);
                if (preset < 0 || preset >= PRESETS.length) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                for (int band = 0; band < 5; band++) {
                    byte[] bandLevel = AudioEffect.concatArrays(AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL),
                            AudioEffect.intToByteArray(band));
                    super.native_setParameter(bandLevel.length, bandLevel, 2, AudioEffect.shortToByteArray(LEVELS[preset][band]));
                }
            }
            return super.native_setParameter(psize, param, vsize, value);
        }
    }

    /** A phone's bass boost, whose strength can be set (Robolectric's says it can't). */
    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            return strengthSupported(param);
        }
    }

    /** A phone's virtualizer, whose strength can be set. */
    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            return strengthSupported(param);
        }
    }

    /** PARAM_STRENGTH_SUPPORTED, the same for bass boost and virtualizer, reads 1. */
    static Optional<ByteBuffer> strengthSupported(ByteBuffer param) {
        return AudioEffect.byteArrayToInt(param.array()) == BassBoost.PARAM_STRENGTH_SUPPORTED
                ? Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(1))) : Optional.<ByteBuffer>empty();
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
