/*
 * Gives each queue widget list a PlaylistRemoteViewsFactory, built from the application context
 * and the adapter intent the widget provider set.
 */
package com.gartebex.music.mp3player.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the queue widget's list its rows.
 */
public class PlaylistWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new PlaylistRemoteViewsFactory(getApplicationContext(), intent);
    }
}
