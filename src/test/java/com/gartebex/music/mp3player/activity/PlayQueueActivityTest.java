/*
 * Drives the play queue screen with synthetic touches. A four-track queue is opened through the
 * service and the queue screen is started from the main menu. One row is then dragged by its
 * handle, another swiped away and a third tapped, and each step is checked against the service's
 * queue or current track. The list and downTime fields let successive touch calls form one
 * continuous gesture.
 */
package com.gartebex.music.mp3player.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.o.MusicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import host.Host;

public class PlayQueueActivityTest extends AppTest {

    private RecyclerView list;
    /**
     * Time of the last ACTION_DOWN. Every later event carries it so the list reads the moves and
     * the up as parts of the same gesture.
     */
    private long downTime;

    /** Sends a touch at (x, y) of the list, as a finger on the screen would, and lets it draw. */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void draggedSwipedAndTappedRowsReachTheService() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MusicUtils.service.open(new long[]{1, 2, 3, 4}, 0);
        shadowOf(main).clickMenuItem(R.id.menu_queue);
        PlayQueueActivity activity = Robolectric.buildActivity(PlayQueueActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        list = waitForRows(activity.getWindow().getDecorView(), R.id.queue_list, 4);

        // Morning dragged by its handle two rows down.
        View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        int height = list.getChildAt(0).getHeight();
        touch(MotionEvent.ACTION_DOWN, x, height / 2f);
        // Moves in 10 px steps from the centre of row 0 to two row heights plus 10 below it. With
        // rows 100 px high, the finger goes from y 50 to y 260, well inside the third row.
        for (int dy = 10; dy <= 2 * height + 10; dy += 10) {
            touch(MotionEvent.ACTION_MOVE, x, height / 2f + dy);
        }
        touch(MotionEvent.ACTION_UP, x, height * 2.5f + 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Row 0 (id 1) has moved to index 2, so ids 1,2,3,4 become 2,3,1,4.
        assertArrayEquals(new long[]{2, 3, 1, 4}, MusicUtils.service.getQueue());

        // Headlights swiped away to the right.
        float y = list.getChildAt(1).getTop() + height / 2f;
        touch(MotionEvent.ACTION_DOWN, list.getWidth() / 4f, y);
        // Swipes in 20 px steps from a quarter of the width across two thirds of it, then releases
        // at eleven twelfths of the width, near the right edge.
        for (int dx = 20; dx <= list.getWidth() * 2 / 3; dx += 20) {
            touch(MotionEvent.ACTION_MOVE, list.getWidth() / 4f + dx, y);
        }
        touch(MotionEvent.ACTION_UP, list.getWidth() * 11 / 12f, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Removing id 3 from 2,3,1,4 leaves 2,1,4, and the shown rows follow that order.
        assertArrayEquals(new long[]{2, 1, 4}, MusicUtils.service.getQueue());
        assertEquals("Daybreak | Alpha Band\nMorning | Alpha Band\nSlow Walk | Blue Quartet\n",
                Host.screenText(list));

        // After the removal, row 2 is id 4. Tapping it makes that track current.
        list.getChildAt(2).performClick();
        assertEquals(4, MusicUtils.service.getAudioId());
    }
}
