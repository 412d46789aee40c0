package com.gartebex.music.mp3player;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.service.MediaPlaybackService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import host.Host;
import host.MediaStoreProvider;

/**
 * Runs the app as the start does: the media store stand-in over a copy of the sample files (tests
 * delete and edit them), the storage grant, and the playback service bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected File music;
    protected MediaStoreProvider store;
    protected MediaPlaybackService service;

    @Before
    public void setUpHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        music = folder.newFolder("music");
        Path samples = Paths.get("samples/music");
        try (Stream<Path> files = Files.walk(samples)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = music.toPath().resolve(samples.relativize(p).toString());
                if (!Files.exists(to)) {
                    Files.copy(p, to);
                }
            }
        }
        store = Host.setUpMediaStore(music);
        Host.grantStoragePermissions(app);
        Host.registerMediaInfo(app);
        service = Host.startPlaybackService(app);
    }

    /** Idles until the list under view shows at least rows rows. */
    protected static RecyclerView waitForRows(View view, int listId, final int rows) {
        final RecyclerView list = view.findViewById(listId);
        Host.idle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= rows && list.getChildCount() > 0, 5000);
        return list;
    }
}
