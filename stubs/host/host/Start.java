/*
 * The start run: the launcher activity under Robolectric, over the media store stand-in filled
 * from the folder named by the property music.dir (by default the sample files). It prints what
 * the main screen shows and writes its picture to target/start-screen.png. Run it with
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dmusic.dir=...]
 */
package host;

import android.app.Application;
import android.view.View;

import com.gartebex.music.mp3player.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.DeviceEqualizer.class, Host.DeviceBassBoost.class, Host.DeviceVirtualizer.class})
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.setUpMediaStore(new File(System.getProperty("music.dir", "samples/music")));
        Host.grantStoragePermissions(app);
        Host.registerMediaInfo(app);
        Host.startPlaybackService(app);
        Host.addAudioEffects();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View screen = activity.getWindow().getDecorView();
        // The albums arrive from a loader on a background thread, their art from AsyncTasks.
        Host.idle(2000);
        File png = new File("target/start-screen.png");
        Host.writePng(screen, png);
        System.out.println("== The main screen ==\n" + Host.screenText(screen) + "== Picture: " + png.getAbsolutePath());
    }
}
