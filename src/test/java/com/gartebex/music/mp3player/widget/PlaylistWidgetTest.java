/*
 * Checks the playlist home-screen widget. The service's factory rows show the player's queue with
 * number, title, artist and length, and a tapped row plays that queue position. The factory also
 * loads when first asked before its player binding completes, and it releases media store
 * observers on reload and on destroy. Robolectric runs no launcher, so the tests play that part.
 * They build the service, call the factory's lifecycle methods in launcher order, and show its
 * RemoteViews through a plain BaseAdapter. In the second test, data-changed notices reach the
 * factory through the Launcher shadow.
 */
package com.gartebex.music.mp3player.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.gartebex.music.mp3player.AppTest;
import com.gartebex.music.mp3player.MediaPlaybackService2;
import com.gartebex.music.mp3player.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContentResolver;

public class PlaylistWidgetTest extends AppTest {

    @Test
    public void widgetListsTheQueueAndPlaysATappedRow() throws Exception {
        // The inherited playback service's binder, wrapped for in-process calls. The queue is ids
        // 1, 3, 6, starting at position 0.
        MediaPlaybackService2 playback = MediaPlaybackService2.Stub.asInterface(service.onBind(null));
        playback.open(new long[]{1, 3, 6}, 0);

        // The home screen places the widget: the provider's list, with its click template.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Inflates the widget layout and runs the provider's update, so the list carries its click
        // template.
        int widgetId = widgets.createWidget(PlaylistWidgetProvider.class, R.layout.widget_playlist);
        View widget = widgets.getViewFor(widgetId);
        ListView list = widget.findViewById(R.id.widget_list);

        // The launcher's part: it binds the widget service, asks its factory for the data and
        // shows each row it returns as a collection item.
        Intent intent = new Intent(app, PlaylistWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The factory comes from a built service, asked with the same intent a launcher would
        // send.
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(PlaylistWidgetService.class, intent)
                .create().get().onGetViewFactory(intent);
        factory.onCreate();
        // Lets the work posted by onCreate finish before the rows are loaded.
        shadowOf(Looper.getMainLooper()).idle();
        factory.onDataSetChanged();
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                // Not needed for showing rows or clicking them here.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // Marks the row as a collection item, so its fill-in click intent is merged with
                // the list's template as on a launcher.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
        // Without a measure and layout pass the ListView makes no child rows and getChildCount()
        // stays 0.
        widget.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 720, 600);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.text1, R.id.text2, R.id.text3, R.id.text4}) {
                TextView text = list.getChildAt(i).findViewById(id);
                // Each row's four texts are joined by " | ", with a newline after the last. Trim
                // drops any padding in the shown text.
                rows.append(text.getText().toString().trim()).append(id == R.id.text4 ? "\n" : " | ");
            }
        }
        // Ids 1, 3, 6 are Morning, Headlights and Open Road, numbered from 01, with lengths of 3,
        // 2 and 4 s.
        assertEquals("01 | Morning | Alpha Band | 0:03\n02 | Headlights | Alpha Band | 0:02\n"
                + "03 | Open Road | Cora Lane | 0:04\n", rows.toString());

        // A tap sends the template with the row's fill-in; the host hands the started intent on.
        shadowOf(app).clearStartedServices();
        // Clicking row 1 sends the template merged with the row's fill-in, which starts the
        // playback service.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // Robolectric only records the started service, so the test delivers that intent to
        // onStartCommand itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals(3, playback.getAudioId());
        // The tap plays row 1 as queue position 1, id 3, rather than a fresh queue.
        assertEquals(1, playback.getQueuePosition());
    }

    @Test
    @Config(shadows = Launcher.class)
    public void widgetLoadsTheQueueOnceBoundAndLetsGoOfOldRows() throws Exception {
        MediaPlaybackService2.Stub.asInterface(service.onBind(null)).open(new long[]{1, 3, 6}, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(app, PlaylistWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        // Held in the shadow's static field so the shadow, created by Robolectric, can reach it.
        // Widget id 1 here is the one the shadow forwards.
        Launcher.factory = Robolectric.buildService(PlaylistWidgetService.class, intent).create().get()
                .onGetViewFactory(intent);

        // The launcher loads the rows at once, before the player's binding is through.
        Launcher.factory.onCreate();
        // Asked before the idle lets the binding finish.
        Launcher.factory.onDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // The count is checked only after the idle. Rows loaded once the player is bound reach the
        // factory through the shadow's data-changed forward.
        assertEquals(3, Launcher.factory.getCount());

        // Open media store rows watch the audio URI: a reload lets go of the old ones, the widget's
        // removal of the last.
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Observers on the audio URI held before a reload.
        int open = resolver.getContentObservers(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).size();
        Launcher.factory.onDataSetChanged();
        // The same count after a reload: the old rows' observer goes as the new one comes.
        assertEquals(open, resolver.getContentObservers(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).size());
        Launcher.factory.onDestroy();
        // Destroying the factory releases the last rows' observer.
        assertEquals(open - 1, resolver.getContentObservers(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).size());
    }

    /** The launcher's part: the widget's list, told that its data changed, loads its rows again. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        static RemoteViewsService.RemoteViewsFactory factory;

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            // Forwards only widget 1's list. Other notices do nothing, and the first test does not
            // use this shadow.
            if (appWidgetId == 1 && viewId == R.id.widget_list) {
                factory.onDataSetChanged();
            }
        }
    }
}
