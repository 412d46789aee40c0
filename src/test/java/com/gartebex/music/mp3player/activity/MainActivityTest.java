package com.gartebex.music.mp3player.activity;

import static org.junit.Assert.assertTrue;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.Host;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheScannedAlbums() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRows(activity.getWindow().getDecorView(), R.id.recycler_list, 4);
        String screen = Host.screenText(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("First Light | Alpha Band"));
        assertTrue(screen, screen.contains("Late Set | Blue Quartet"));
        assertTrue(screen, screen.contains("Open Roads | Cora Lane"));
    }
}
