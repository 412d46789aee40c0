package com.gartebex.music.mp3player;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Holds the framework's RemoteControlClient, which RemoteControlHelper registers through
 * reflection.
 */
public class RemoteControlClientWrapper {
    private final RemoteControlClient client;

    public RemoteControlClientWrapper(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    public static Class<?> loadClientClass(ClassLoader loader) throws ClassNotFoundException {
        return loader.loadClass("android.media.RemoteControlClient");
    }

    public Object getClient() {
        return client;
    }
}
