package com.gartebex.music.mp3player;

import android.app.Application;

import com.gartebex.music.mp3player.l.EqualizerManager;

/**
 * Gives code without a Context the application, and holds the objects that live as long as the
 * process, such as the equalizer's effects.
 */
public class MainApplication extends Application {
    private static MainApplication instance;
    private final AppComponent appComponent = new AppComponent();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    /**
     * Shares one EqualizerManager between openings of the equalizer screen, so the effects stay
     * attached to the playback session.
     */
    public static class AppComponent {
        private EqualizerManager equalizerManager;

        public EqualizerManager getEqualizerManager() {
            return equalizerManager;
        }

        public void setEqualizerManager(EqualizerManager equalizerManager) {
            this.equalizerManager = equalizerManager;
        }
    }
}
