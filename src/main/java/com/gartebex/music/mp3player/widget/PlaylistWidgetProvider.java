/*
 * Builds the queue widget: each widget's list gets PlaylistWidgetService as its remote adapter and
 * a template pending intent that starts MediaPlaybackService. Each row's fill-in intent completes
 * that template, so a tap starts the service with the position to play. When a QUEUE_CHANGED
 * broadcast arrives, every instance of this widget is told to reload its list data.
 */
package com.gartebex.music.mp3player.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.service.MediaPlaybackService;

/**
 * The home-screen widget listing the play queue; a tapped row plays that queue position.
 */
public class PlaylistWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent adapter = new Intent(context, PlaylistWidgetService.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Putting the intent's own URI into its data makes the intents for different widget
            // ids differ under Intent.filterEquals, so the system does not share one adapter
            // between widgets.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_playlist);
            views.setRemoteAdapter(R.id.widget_list, adapter);
            // Each row's fill-in intent adds EXTRA_PLAYBACK_ID, the queue position to play.
            Intent play = new Intent(context, MediaPlaybackService.class);
            // FLAG_MUTABLE is needed so the fill-in intents can add their extra;
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request
            // code 0.
            views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getService(context, 0, play,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            manager.updateAppWidget(appWidgetId, views);
        }
    }

    /** The queue changed: the lists load their rows again. */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super handles the standard widget broadcasts, such as the update that calls onUpdate.
        super.onReceive(context, intent);
        if (MediaPlaybackService.QUEUE_CHANGED.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // All placed instances of this widget are refreshed together.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, PlaylistWidgetProvider.class));
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        }
    }
}
